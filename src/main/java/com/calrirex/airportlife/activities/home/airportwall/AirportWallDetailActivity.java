/*
 * Shows the message wall for one airport, chosen by an int id passed in the launching Intent.
 * onCreate loads that airport, wires up the views and starts a background fetch whose posts are
 * sorted newest first and fed into a custom adapter. The post button checks that the text is not
 * blank, saves it in the background and, on success, reloads the list without a dialog. Tapping a
 * row pushes the post's detail screen onto the parent activity, which must be an ActivityStack.
 * Dialogs and toasts also use getParent() as their context.
 */
package com.calrirex.airportlife.activities.home.airportwall;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.AirportWallPost;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.FlurryActivity;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as its own click and item-click listener, so onClick must check which view was tapped.
 */
public class AirportWallDetailActivity extends FlurryActivity implements
                                                              View.OnClickListener,
                                                              AdapterView.OnItemClickListener {
    
    /**
     * Key for the airport id extra; onCreate reads it with -1 as the default when the extra is
     * absent.
     */
    public static final String AIRPORT_ID_EXTRA = "airport_id";
    TextView tvTitle;
    EditText etPostContent;
    Button btnPost;
    ListView lvPosts;
    WallPostAdapter adapter;
    Airport airport;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airport_wall);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etPostContent = (EditText) findViewById(R.id.etWallPostText);
        btnPost = (Button) findViewById(R.id.btnPost);
        lvPosts = (ListView) findViewById(R.id.lvWallPosts);

        int airportId = getIntent().getIntExtra(AIRPORT_ID_EXTRA, -1);
        // The loaded airport is kept in a field because both background tasks read it later, on
        // their worker threads.
        airport = DatabaseFetcher.fetchAirportById(airportId);

        etPostContent.setHint(getString(R.string.post_hint, airport.getAirportCode()));
        tvTitle.setText(getString(R.string.wall_title, airport.getAirportCode()));
        btnPost.setOnClickListener(this);
        adapter = new WallPostAdapter(this);
        lvPosts.setAdapter(adapter);
        lvPosts.setOnItemClickListener(this);
        
        // The first load shows a blocking dialog; reloads after a successful post pass false so no
        // second dialog appears.
        fetchPosts(true);
        
    }
    
    private void fetchPosts(final boolean showDialog) {
        // progDialog is null when showDialog is false, so every use of it below is guarded by the
        // same flag.
        final ProgressDialog progDialog = showDialog ? new ProgressDialog(getParent()) : null;
        if (showDialog) {
            progDialog.setTitle("Loading...");
            progDialog.setCancelable(false);
        }
        AsyncTask<Void, Void, List<AirportWallPost>> postsTask = new AsyncTask<Void, Void, List<AirportWallPost>>() {
            protected java.util.List<AirportWallPost> doInBackground(Void... arg0) {
                List<AirportWallPost> posts = airport.fetchWallPosts();
                if (posts != null) {
                    // The comparator reverses the arguments, so a post created later sorts before
                    // an earlier one and the newest post is first.
                    Collections.sort(posts, new Comparator<AirportWallPost>() {
                        
                        public int compare(AirportWallPost object1, AirportWallPost object2) {
                            return object2.getCreatedDate().compareTo(object1.getCreatedDate());
                        }
                    });
                }
                return posts;
            };

            protected void onPostExecute(java.util.List<AirportWallPost> result) {
                if (showDialog) {
                    progDialog.dismiss();
                }
                // A null or empty result leaves the rows already shown in place, so a failed fetch
                // does not blank the list.
                if (result != null && !result.isEmpty()) {
                    // Clearing before re-adding means a reload replaces the list rather than
                    // appending duplicates; each add also calls notifyDataSetChanged.
                    adapter.clear();
                    for (AirportWallPost post : result) {
                        adapter.add(post);
                    }
                }
            };
        };
        if (showDialog) {
            // The dialog is shown before execute, so it is already visible when the background
            // work starts.
            progDialog.show();
        }
        postsTask.execute();
    }


    /**
     * Keeps its own LinkedList instead of ArrayAdapter's storage, so clear, add, getCount and
     * getItem are all overridden to use that list. The layout resource passed to super is 0
     * because getView inflates its own cell layout.
     */
    private static class WallPostAdapter extends ArrayAdapter<AirportWallPost> {
        /**
         * A single formatter is shared by every adapter instance and shows a medium date with a
         * short time.
         */
        private static DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        List<AirportWallPost> posts = new LinkedList<AirportWallPost>();

        public WallPostAdapter(Context context) {
            super(context, 0);
        }
        
        @Override
        public void clear() {
            posts.clear();
            notifyDataSetChanged();
        }
        
        @Override
        public void add(AirportWallPost post) {
            posts.add(post);
            notifyDataSetChanged();
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getCount()
         */
        @Override
        public int getCount() {
            return posts.size();
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getItem(int)
         */
        @Override
        public AirportWallPost getItem(int position) {
            return posts.get(position);
        }
        


        /**
         * Populates cells with information from user/airports 
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as is; a new cell is inflated only when the ListView offers
            // none.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.airport_wall_post_cell, null);
            }
            
            TextView tvPostUsername = (TextView) row.findViewById(R.id.tvPostUsername);
            TextView tvPostDate = (TextView) row.findViewById(R.id.tvPostDate);
            TextView tvPostContents = (TextView) row.findViewById(R.id.tvPostContents);
            
            AirportWallPost post = getItem(position);
            tvPostUsername.setText(post.getOwner().getUsername());
            // The list shows each post's creation date, the same value used for sorting.
            tvPostDate.setText(dateFormatter.format(post.getCreatedDate()));
            tvPostContents.setText(post.getPost());
            return row;
        }

    }

    private void addPost() {
        // Unlike fetchPosts, saving always shows a non-cancelable dialog until the task finishes.
        ProgressDialog progDialog = new ProgressDialog(getParent());
        progDialog.setTitle("Saving...");
        progDialog.setCancelable(false);
        AsyncTask<Void, Void, Boolean> postTask = new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                AirportLifeLoginManager loginManager = AirportLifeLoginManagerFactory.createLoginManager();
                // Runs on the background thread; it fetches the current user and sends the trimmed
                // text. The Boolean it returns decides which branch onPostExecute takes.
                return airport.addWallPost(loginManager.fetchCurrentUser(), etPostContent.getText().toString().trim());
            }
            
            protected void onPostExecute(Boolean result) {
                progDialog.dismiss();
                // On success the list is reloaded and the field is cleared. On failure the text
                // stays for another try, and the toast shows the service's last error message.
                if (result) {
                    fetchPosts(false);
                    etPostContent.setText(null);
                } else {
                    Toast.makeText(getParent(),
                                   "Failed to add wall post: " + AirportLifeServiceFactory.createService().getLastErrorMessage(),
                                   Toast.LENGTH_LONG).show();
                }
            };
            
        };
        progDialog.show();
        postTask.execute();

        
    }

    public void onClick(View v) {
        if (v == btnPost) {
            // Text that is empty or only whitespace is rejected here, before any dialog or task is
            // created.
            if (etPostContent.getText() == null || etPostContent.getText().toString().trim().length() == 0) {
                Toast.makeText(getParent(),
                               "Did you forget to type? Please remember to have your posts include some content!",
                               Toast.LENGTH_LONG).show();
                return;
            }
            addPost();
        }
    }

    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        AirportWallPost post = adapter.getItem(position);
        if (post != null) {
            Intent detailIntent = new Intent(this, AirportWallPostDetailActivity.class);
            // Both ids come from the tapped post itself; the detail screen needs the airport id to
            // find the post.
            detailIntent.putExtra(AirportWallPostDetailActivity.AIRPORT_ID_EXTRA, post.getAirport().getId());
            detailIntent.putExtra(AirportWallPostDetailActivity.POST_ID_EXTRA, post.getId());
            // The cast requires the hosting parent to be an ActivityStack. The detail screen is
            // pushed under its class's simple name.
            ActivityStack activityStack = (ActivityStack)getParent();
            activityStack.push(AirportWallPostDetailActivity.class.getSimpleName(), detailIntent);
        }
        
    }
}
