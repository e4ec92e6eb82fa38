/*
 * Builds a one-screen list of the plain files in a folder taken from the launching intent, sorted
 * by path and filtered by extension and hidden flag. onCreate fills the files list and the shown
 * names in step, and the click listener maps a row's position back into files to send that file's
 * absolute path to ResultsActivity.
 */
package it.elsaza.apmcore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import it.elsaza.apmcore.activities.results.ResultsActivity;
import it.elsaza.apmcore.common.utils.CommonConstants;
import it.elsaza.apmcore.common.utils.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the saved results files of a folder; a tap on one opens it in ResultsActivity.
 */
public class LoadListActivity extends AppCompatActivity {

    /**
     * Holds the listed files in row order: index i here is row i of the adapter, because both
     * lists gain an entry in the same loop pass.
     */
    private final ArrayList<File> files = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without a path the folder is the one ResultsServiceImpl.saveResults writes.
        String path = intent.getStringExtra("file_path");
        if (path == null)
            path = MyApplication.getContext().getExternalFilesDir(null) + CommonConstants.SER_RESULTS_OUT_DIRECTORY;
        ArrayList<String> extensions = intent.getStringArrayListExtra("accepted_file_extensions");
        boolean showHidden = intent.getBooleanExtra("show_hidden_files", false);

        ArrayList<String> names = new ArrayList<>();
        // listFiles gives null when the path is not a readable directory, which leaves an empty
        // list.
        File[] content = new File(path).listFiles();
        if (content != null) {
            Arrays.sort(content);
            for (File file : content) {
                // Skips folders, skips hidden files unless the intent asks for them, and skips
                // names without an accepted extension.
                if (file.isDirectory() || (file.isHidden() && !showHidden) || !hasAcceptedExtension(file.getName(), extensions))
                    continue;
                files.add(file);
                names.add(file.getName());
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent results = new Intent(MyApplication.getContext(), ResultsActivity.class);
                // The position indexes files directly, which holds only because files and names
                // share their order.
                results.putExtra(ResultsActivity.EXTRA_FILE_PATH, files.get(position).getAbsolutePath());
                startActivity(results);
            }
        });
        setContentView(list);
    }

    /**
     * A null list accepts every name and an empty list accepts none. Matching is case-insensitive
     * on the end of the name, so ".SER" matches "room1.ser", while "ser" given without its dot
     * would also match "laser".
     */
    private boolean hasAcceptedExtension(String name, ArrayList<String> extensions) {
        if (extensions == null)
            return true;
        for (String extension : extensions) {
            if (name.toLowerCase().endsWith(extension.toLowerCase()))
                return true;
        }
        return false;
    }
}
