/*
 * Builds the home list and opens the tapped screen. It reads fully qualified class names from
 * R.array.activity_000_classes and titles each one from the string resource named
 * <SimpleName>_activity_title. A tap starts the activity whose name sits at the same position.
 */
package com.mivorio.dev695461.app856365;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the screens of R.array.activity_000_classes by their titles and opens the tapped one.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener
{
    private String[] classNames;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_000);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++)
        {
            // Keeps the text after the last dot, so "a.b.Foo" gives "Foo". With no dot,
            // lastIndexOf returns -1 and the whole name is kept.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            // getIdentifier returns 0 when no such string exists, and getString(0) then throws, so
            // each listed class needs a matching title string.
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes classNames directly because titles was filled in the same order.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
