/*
 * Builds the app's launcher list: reads a resource array of activity class names, turns each into
 * the label the manifest gives it, and shows the labels in a ListView. A tap starts the matching
 * class. The class-name array is kept in a field so that a tap's position maps back to the same
 * entry in onItemClick.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The launcher: lists the screens of R.array.activity_000_classes by title and opens the one tapped. */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        List<CharSequence> titles = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        for (String name : classNames) {
            try {
                titles.add(packageManager.getActivityInfo(new ComponentName(this, name), 0).loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                // A name with no manifest entry is shown as its raw class name, so titles keeps
                // the same length and order as classNames.
                titles.add(name);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes classNames directly because titles was built in the same order, with
        // one entry per name.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
