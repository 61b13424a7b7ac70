/*
 * Shows one wall post and its comments, with a box for adding a new comment. onCreate reads the
 * airport and post ids, and updateUI chains two background tasks. The first loads the post and
 * fills the header cell, then its onPostExecute stores the post and starts the comment fetch for
 * it. The post field is set only at that point, which is why onClick ignores the button until
 * then. After a comment is saved, updateUI runs again with ids taken from the post, reloading both
 * the header and the comments.
 */
package com.calrirex.airportlife.activities.home.airportwall;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.AirportWallPost;
import com.calrirex.airportlife.data.AirportWallPost.Comment;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.FlurryActivity;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class AirportWallPostDetailActivity extends FlurryActivity implements View.OnClickListener {
    /**
     * Each id is read with -1 as the default when the extra is missing.
     */
    public static final String AIRPORT_ID_EXTRA = "airport_id";
    public static final String POST_ID_EXTRA = "post_id";

    View originalPostCell;
    EditText etCommentContents;
    Button btnAddComment;
    ListView lvComments;
    CommentListAdapter adapter;
    /**
     * Static, so the nested static CommentListAdapter can use it too; it formats with a medium
     * date and a short time.
     */
    private static DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                                         DateFormat.SHORT);

    AirportWallPost post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airport_wall_post_details);

        originalPostCell = findViewById(R.id.postCell);
        etCommentContents = (EditText) findViewById(R.id.etCommentText);
        btnAddComment = (Button) findViewById(R.id.btnAddComment);
        lvComments = (ListView) findViewById(R.id.lvPostComments);
        adapter = new CommentListAdapter(this);
        lvComments.setAdapter(adapter);
        btnAddComment.setOnClickListener(this);

        int airportId = getIntent().getIntExtra(AIRPORT_ID_EXTRA, -1);
        int postId = getIntent().getIntExtra(POST_ID_EXTRA, -1);

        updateUI(airportId, postId);
    }

    /**
     * Both tasks are created anew on each call because an AsyncTask instance can execute only
     * once, and addComment calls this again after every successful save.
     */
    private void updateUI(int airportId, int postId) {

        // Declared first but started only from fetchOPtask's onPostExecute, so comments are
        // fetched after the post has loaded.
        AsyncTask<AirportWallPost, Void, List<Comment>> fetchCommentsTask =
        new AsyncTask<AirportWallPost, Void, List<Comment>>() {
            @Override
            protected List<Comment> doInBackground(AirportWallPost... params) {
                List<Comment> comments = params[0].fetchComments();
                if (comments != null) {
                    // The reversed comparison puts the most recently created comment first.
                    Collections.sort(comments, new Comparator<Comment>() {

                        @Override
                        public int compare(Comment object1, Comment object2) {
                            return object2.getCreatedDate().compareTo(object1.getCreatedDate());
                        }
                    });
                }
                return comments;
            }

            @Override
            protected void onPostExecute(List<Comment> comments) {
                // A null or empty result leaves any comments already shown unchanged rather than
                // clearing the list.
                if (comments != null && !comments.isEmpty()) {
                    adapter.clear();
                    for (Comment c : comments) {
                        adapter.add(c);
                    }
                }
            }
        };

        AsyncTask<Integer, Void, AirportWallPost> fetchOPtask =
        new AsyncTask<Integer, Void, AirportWallPost>() {

            @Override
            protected AirportWallPost doInBackground(Integer... args) {
                int airportId = args[0];
                int postId = args[1];
                // Runs on a worker thread: it looks up the airport by id, then asks it for the
                // post with that id.
                return DatabaseFetcher.fetchAirportById(airportId).fetchWallPostById(postId);
            }

            @Override
            protected void onPostExecute(AirportWallPost post) {
                // Stores the loaded post so addComment can use it. Until this runs, post is null.
                AirportWallPostDetailActivity.this.post = post;
                TextView opUsername = (TextView) originalPostCell.findViewById(R.id.tvPostUsername);
                TextView opContents = (TextView) originalPostCell.findViewById(R.id.tvPostContents);
                TextView opPostDate = (TextView) originalPostCell.findViewById(R.id.tvPostDate);
                ImageView ivDisclosure =
                (ImageView) originalPostCell.findViewById(R.id.ivDisclosureArrow);

                opUsername.setText(AirportWallPostDetailActivity.this.post.getOwner()
                .getUsername());
                opContents.setText(AirportWallPostDetailActivity.this.post.getPost());
                // The header shows the post's modified date, while the comment rows also use their
                // modified date.
                opPostDate.setText(formatter.format(AirportWallPostDetailActivity.this.post
                .getModifiedDate()));

                // The header reuses the wall cell layout, so its disclosure arrow is hidden here.
                ivDisclosure.setVisibility(View.INVISIBLE);

                // The loaded post becomes params[0] for the comment fetch.
                fetchCommentsTask.execute(post);
            }
        };

        fetchOPtask.execute(airportId, postId);
    }

    private void addComment() {
        // Declared final so the anonymous task can dismiss it.
        final ProgressDialog progressDlg = new ProgressDialog(getParent());
        progressDlg.setTitle("Saving...");
        progressDlg.setCancelable(false);
        AsyncTask<Void, Void, Boolean> addCommentTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Uses the post loaded by updateUI; onClick starts this only once it is loaded.
                return post.addComment(etCommentContents.getText().toString().trim());
            }

            @Override
            protected void onPostExecute(Boolean result) {
                progressDlg.dismiss();
                if (result) {
                    // Reloads through the post's own airport and id, which re-fetches the header
                    // and the comment list.
                    updateUI(post.getAirport().getId(), post.getId());
                    etCommentContents.setText(null);
                } else {
                    Toast.makeText(getParent(), "Failed to add wall post: " +
                    AirportLifeServiceFactory.createService().getLastErrorMessage(),
                                   Toast.LENGTH_LONG).show();
                }
            }
        };
        progressDlg.show();
        addCommentTask.execute();

    }

    public void onClick(View v) {
        // A tap before the post has loaded does nothing; the typed comment stays.
        if (v == btnAddComment && post != null) {
            if (etCommentContents.getText() == null
                    || etCommentContents.getText().toString().trim().length() == 0) {
                Toast.makeText(getParent(),
                               "Did you forget to type? Please remember to have your posts include some content!",
                               Toast.LENGTH_LONG).show();
                return;
            }
            addComment();
        }
    }

    /**
     * Like the wall adapter, it keeps comments in its own list, so clear, add and getCount are
     * overridden, and getView reads that list directly.
     */
    private static class CommentListAdapter extends ArrayAdapter<AirportWallPost.Comment> {
        List<Comment> comments = new LinkedList<Comment>();

        public CommentListAdapter(Context ctx) {
            super(ctx, 0);
        }

        public void clear() {
            comments.clear();
            notifyDataSetChanged();
        }

        public void add(Comment c) {
            comments.add(c);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater =
                (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated only when there is no recycled view; a recycled one is refilled with
                // the comment at this position.
                view = inflater.inflate(R.layout.airport_wall_comment_cell, null);
            }
            Comment comment = comments.get(position);

            TextView tvContents = (TextView) view.findViewById(R.id.tvPostContents);
            TextView tvDate = (TextView) view.findViewById(R.id.tvPostDate);

            tvContents.setText(comment.getContent());
            tvDate.setText(formatter.format(comment.getModifiedDate()));

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }
}
