package com.mivorio.dev695461.app856365;

/**
 * How the player plays; the screens read it through PodcastPreferences and keep it.
 */
public enum PlayerType
{
    STREAM
}
