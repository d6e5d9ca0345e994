/* Small replacement for a file picker library under its obfuscated name (stubs/, not the library). */
package c.c.a.a.j;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The file picker dialog: lists the folders and the files with an allowed extension of the
 * folder it is on; picking a folder opens it, picking a file hands its path to h and closes.
 */
public class a_2 extends Dialog
{
    public final c.c.a.a.h.a_2 properties;
    public c.c.a.a.g.a_2 h;
    public File folder;
    public final List<File> entries = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    public a_2(Context context, c.c.a.a.h.a_2 properties)
    {
        super(context);
        this.properties = properties;
        this.folder = properties.e != null ? properties.e : properties.c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> pick(entries.get(position)));
        setContentView(list);
        open(folder);
    }

    public void open(File dir)
    {
        folder = dir;
        entries.clear();
        File[] files = dir.listFiles();
        if (files != null)
        {
            Arrays.sort(files);
            for (File file : files)
            {
                if (file.isDirectory() || isAllowed(file.getName()))
                {
                    entries.add(file);
                }
            }
        }
        adapter.clear();
        for (File file : entries)
        {
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }

    public void pick(File file)
    {
        if (file.isDirectory())
        {
            open(file);
            return;
        }
        if (h != null)
        {
            h.a(new String[] { file.getAbsolutePath() });
        }
        dismiss();
    }

    public boolean isAllowed(String name)
    {
        if (properties.f == null)
        {
            return true;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : properties.f)
        {
            if (lower.endsWith("." + extension.toLowerCase(Locale.ROOT)))
            {
                return true;
            }
        }
        return false;
    }
}
