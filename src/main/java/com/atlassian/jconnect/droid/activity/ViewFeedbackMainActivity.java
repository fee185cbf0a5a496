/*
 * Shows one feedback issue as a chat-style list and lets the user reply with up to four attached
 * images. The issue comes from the launching intent or from saved state, and a synthetic header
 * comment made from its title is put ahead of its comments. Picked gallery images are compressed
 * to temporary files whose paths live in selectedImages, which drives the thumbnail strip, the
 * delete dialogs and the attachments of the next reply. A reply goes to the remote feedback
 * service, and ReplyCallback then appends the returned comment and resets the form. The is_sending
 * flag and setSending lock the reply controls while a request is outstanding.
 */
package com.atlassian.jconnect.droid.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.atlassian.jconnect.droid.Api;
import com.atlassian.jconnect.droid.config.JmcInit;
import com.atlassian.jconnect.droid.jira.Comment;
import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.service.AbstractWrappingServiceCallback;
import com.atlassian.jconnect.droid.service.FeedbackAttachment;
import com.atlassian.jconnect.droid.service.RemoteFeedbackServiceBinder;
import com.atlassian.jconnect.droid.ui.UiUtil;
import com.atlassian.jconnect.droid.ui.ViewAdapterUtils;
import com.atlassian.jconnect.droid.util.ImageUtil;
import com.atlassian.jconnect.droid.util.ResourceUtil;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ViewFeedbackMainActivity extends ListActivity {
    /**
     * Created in onCreate and destroyed in onDestroy; sendReply reaches the feedback service
     * through it.
     */
    private RemoteFeedbackServiceBinder serviceBinder;
    private Issue issue;
    /**
     * Header plus the issue's comments, copied once into the adapter; later replies are added to
     * the adapter, not to this list.
     */
    private ArrayList<Comment> issueComments;
    /**
     * Paths of the compressed temporary image copies, in thumbnail slot order; the pick guards
     * keep its size at most MAX_IMAGE_COUNT.
     */
    private volatile List<String> selectedImages = new ArrayList<String>();
    private final int MAX_IMAGE_COUNT=4;
    private static final int ATTACHMENT_IMAGE = 1;
    /**
     * True from sendReply until ReplyCallback reports success or failure; it blocks picking and
     * deleting images meanwhile.
     */
    private boolean is_sending=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initIssue must run before the adapter is built, because the adapter copies
        // issueComments; scrolling needs the adapter to be set.
        super.onCreate(savedInstanceState);
        JmcInit.start(this);
        setContentView(ResourceUtil.getLayoutId(this, "jconnect_droid_view_feedback_main"));

        initIssue(savedInstanceState);
        setListAdapter(new CommentsViewAdapter());
        scrollToListBottom();

        initServiceBinder();
        initSendButton();
        // Hides the empty thumbnail strip at start, since no images are selected yet.
        freshImageButtons();
    }

    @Override
    protected void onDestroy() {
        // The temporary copies are deleted one by one and quietly, so a file that is already gone
        // does not stop the rest.
        serviceBinder.destroy();
        //delete all cached image files
        for(int i =0; i< selectedImages.size(); i++){
            String fileName = selectedImages.get(i);
            FileUtils.deleteQuietly(new File(fileName));
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(ResourceUtil.getMenuId(this, "jconnect_feedback_attach"), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Like the image button, attaching waits while a reply is sent, whose success clears the
        // selection.
        if (id == ResourceUtil.getId(this, "jconnect.droid.attach_image") && !is_sending) {
            if (selectedImages.size() < MAX_IMAGE_COUNT) {
                startAttachment(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ATTACHMENT_IMAGE);
            } else {
                Toast.makeText(this, ResourceUtil.getStringId(this,"jconnect.droid.upload_image_tips"), Toast.LENGTH_LONG).show();
            }
        }
        // The superclass is still called for every item, including the attach item after it is
        // handled.
        return super.onOptionsItemSelected(item);
    }

    private void initIssue(Bundle savedInstanceState) {
        // The intent extra wins over saved state; saved state is only used when the intent no
        // longer carries the issue.
        if (getIntent().getExtras().containsKey("com.atlassian.jconnect.droid.issue")) {
            this.issue = Api.getIssue(getIntent());
        } else if (savedInstanceState != null && savedInstanceState.containsKey("com.atlassian.jconnect.droid.issue")) {
            this.issue = savedInstanceState.getParcelable("com.atlassian.jconnect.droid.issue");
        }
        if (issue == null) {
            throw new IllegalStateException("Issue to display must be passed to this activity");
        }
        // The header uses the same username that isGameUser matches, so it is drawn on the user's
        // own side of the list.
        final Comment header = new Comment("jiraconnectuser", issue.getTitle(), issue.getDateUpdated(), true);
        issueComments = new ArrayList<Comment>();
        issueComments.add(header);
        issueComments.addAll(issue.getComments());
    }

    private void initServiceBinder() {
        serviceBinder = new RemoteFeedbackServiceBinder(this);
        serviceBinder.init();
    }

    private void initSendButton() {
        final Button sendFeedback = findReplyButton();
        sendFeedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty reply is ignored silently; a reply of 1 to 4 characters, such as
                // "abcd", only shows a tip, and "hello" at 5 characters is sent.
                final String reply = findReplyTextView().getText().toString();
                if (!Strings.isNullOrEmpty(reply)) {
                    if (reply.length() < 5) {
                        Toast.makeText(ViewFeedbackMainActivity.this,
                                ResourceUtil.getStringId(ViewFeedbackMainActivity.this, "jconnect.droid.content_tips1"),
                                Toast.LENGTH_LONG).show();
                    } else {
                        sendReply(reply);
                    }
                }
            }
        });

        final Button return1 = (Button) findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.return1"));
        return1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // This button has no is_sending check of its own; setSending disables it during a send
        // instead.
        final ImageButton imageButton = (ImageButton) findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.image_button"));
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(selectedImages.size()< MAX_IMAGE_COUNT) {
                    startAttachment(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ATTACHMENT_IMAGE);
                }else{
                    Toast.makeText(ViewFeedbackMainActivity.this, ResourceUtil.getStringId(ViewFeedbackMainActivity.this,"jconnect.droid.upload_image_tips"),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Each thumbnail opens a delete dialog only if its slot holds an image: with two images,
        // tapping the third slot does nothing because the size is not above 2.
        final ImageView image1 = (ImageView)findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView1"));
        image1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(is_sending==false&&selectedImages.size()>0) {
                    showAlertDialog(0);
                }
            }
        });
        final ImageView image2 = (ImageView)findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView2"));
        image2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(is_sending==false&&selectedImages.size()>1) {
                    showAlertDialog(1);
                }
            }
        });
        final ImageView image3 = (ImageView)findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView3"));
        image3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(is_sending==false&&selectedImages.size()>2) {
                    showAlertDialog(2);
                }
            }
        });
        final ImageView image4 = (ImageView)findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView4"));
        image4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(is_sending==false&&selectedImages.size()>3) {
                    showAlertDialog(3);
                }
            }
        });
    }

    /**
     * The location is the index in selectedImages that matches the tapped thumbnail slot.
     */
    private void showAlertDialog(final int location){
        String title = getResources().getString(ResourceUtil.getStringId(this, "jconnect.droid.del_dialog_title"));
        String text = getResources().getString(ResourceUtil.getStringId(this, "jconnect.droid.del_dialog_text"));
        String btnOK = getResources().getString(ResourceUtil.getStringId(this, "jconnect.droid.del_dialog_ok"));
        String btnCancel = getResources().getString(ResourceUtil.getStringId(this, "jconnect.droid.cancel_recording"));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(ResourceUtil.getDrawableId(this, "ic_launcher"))
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing shifts later images down one slot, so after deleting index 0 of
                        // three, the old second image shows in slot one.
                        String fileName = selectedImages.remove(location);
                        FileUtils.deleteQuietly(new File(fileName));
                        freshImageButtons();
                    }
                })
                .setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                    // Cancel needs no action; the dialog closes on its own and the selection is
                    // unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.show();
    }

    /**
     * The picker's answer comes back in onActivityResult under the given request code.
     */
    private void startAttachment(Uri attachmentUri, int requestCode) {
        final Intent intent = new Intent(Intent.ACTION_PICK, attachmentUri);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch(requestCode) {
            case ATTACHMENT_IMAGE:
                // A cancelled pick is ignored and leaves the selection as it was.
                if(resultCode == RESULT_OK){
                    Uri imageUri = returnedIntent.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    // The content URI is resolved to a file path, and a compressed copy of that
                    // file is what is stored and later sent.
                    String imagePath = getFilePath(imageUri, filePathColumn);
                    Log.d("onActivityResult", "imagePath=" + imagePath);
                    String tempPath = ImageUtil.getCompressPathName(imagePath);
                    Log.d("onActivityResult", "tempPath=" + tempPath);
                    // A null path means no usable copy was made, so the image is not added and a
                    // toast explains it.
                    if(tempPath==null){
                        Toast.makeText(this, ResourceUtil.getStringId(this, "jconnect.droid.invalid_image"), Toast.LENGTH_LONG).show();
                        break;
                    }
                    selectedImages.add(tempPath);
                    freshImageButtons();
                }
               break;
        }
    }

    private void freshImageButtons(){
        LinearLayout layout = (LinearLayout)findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.linearLayout3"));
        // With no images the whole strip is hidden rather than showing four empty slots.
        if(selectedImages.size()==0){
            layout.setVisibility(View.GONE);
        }else{
            layout.setVisibility(View.VISIBLE);
            int [] buttonResId = new int[MAX_IMAGE_COUNT];
            buttonResId[0] = ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView1");
            buttonResId[1] = ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView2");
            buttonResId[2] = ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView3");
            buttonResId[3] = ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView4");
            // Filled slots show images in list order and the rest show a placeholder: with two
            // images, slots one and two show them and slots three and four the frame.
            for(int i = 0; i< MAX_IMAGE_COUNT; i++) {
                ImageView view = (ImageView)findViewById(buttonResId[i]);
                if(i< selectedImages.size()) {
                    Uri uri = Uri.parse(selectedImages.get(i));
                    view.setImageURI(uri);
                }else{
                    view.setImageResource(android.R.drawable.alert_light_frame);
                }
            }
        }
    }

    private String getFilePath(Uri imageUri,String[] filePathColumn){
        // Reads the requested column from the first row of the query result and closes the cursor
        // before returning.
        Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String filePath = cursor.getString(columnIndex);
        cursor.close();
        return filePath;
    }

    private void sendReply(String reply) {
        // Controls are locked before the request starts, so the reply cannot be sent twice while
        // the service call is in progress.
        setSending(true);
        serviceBinder.getService().reply(issue,
                                         reply,
                                         getAttachments(),
                                         new ReplyCallback(this));
    }

    /**
     * Wraps each named path as a temporary feedback attachment, skipping entries whose path is
     * null.
     */
    private Iterable<FeedbackAttachment> getAttachments() {
        final ImmutableList.Builder<FeedbackAttachment> result = ImmutableList.builder();
        for (Map.Entry<String, String> attachment : temporaryAttachments().entrySet()) {
            if (attachment.getValue() != null) {
                result.add(FeedbackAttachment.temporary(attachment.getKey(), attachment.getValue()));
            }
        }
        return result.build();
    }

    /**
     * Names are screenshot0 up to screenshot3 by index; as a HashMap it does not keep this order
     * when iterated in getAttachments.
     */
    private Map<String, String> temporaryAttachments() {
        Map<String, String> attachments = Maps.newHashMap();
        for(int i=0; i<selectedImages.size(); i++) {
            String selectedImage = selectedImages.get(i);
            attachments.put("screenshot"+i, selectedImage);
        }
        return attachments;
    }

    /**
     * Shared by sendReply and both callback outcomes, so the text field, reply button and image
     * button are always toggled together.
     */
    private void setSending(boolean sending) {
        is_sending = sending;
        findReplyTextView().setEnabled(!sending);
        findReplyButton().setEnabled(!sending);
        findImageButton().setEnabled(!sending);
        setProgressBarIndeterminateVisibility(sending);
    }

    private Button findReplyButton() {
        return UiUtil.findView(this,
                ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.reply_button"), Button.class);
    }

    private EditText findReplyTextView() {
        return UiUtil.findView(this,
                ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.reply_text"), EditText.class);
    }

    private ImageButton findImageButton() {
        return UiUtil.findView(this,
                ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.image_button"), ImageButton.class);
    }
    /**
     * Keeps the issue across recreation so initIssue can restore it when the intent lacks it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (issue != null) {
            outState.putParcelable("com.atlassian.jconnect.droid.issue", issue);
        }
    }

    private CommentsViewAdapter getAdapter() {
        return (CommentsViewAdapter) getListAdapter();
    }

    /**
     * The header comment makes the count at least one, so the selected position is never negative.
     */
    private void scrollToListBottom() {
        final int count = getAdapter().getCount();
        getListView().setSelection(count - 1);
    }

    /**
     * Static so it holds no implicit reference to the activity; the wrapping base class hands the
     * activity to each callback.
     */
    private static class ReplyCallback extends AbstractWrappingServiceCallback<ViewFeedbackMainActivity, Comment> {

        public ReplyCallback(ViewFeedbackMainActivity activity) {
            super(activity);
        }

        @Override
        protected void onSuccess(ViewFeedbackMainActivity activity, Comment result) {
            // The returned comment is added through the adapter, whose list is separate from
            // issueComments, and then the list is redrawn.
            activity.getAdapter().add(result);
            activity.getAdapter().notifyDataSetChanged();
            activity.findReplyTextView().getText().clear();
            // Clearing the selection empties the strip via freshImageButtons before the controls
            // are unlocked.
            activity.selectedImages.clear();
            activity.freshImageButtons();
            activity.setSending(false);
        }

        @Override
        protected void onFailure(ViewFeedbackMainActivity activity, Comment result) {
            // On failure the typed text and selected images stay, so the user can send again.
            activity.setSending(false);
        }
    }

    private class CommentsViewAdapter extends ArrayAdapter<Comment> {

        public CommentsViewAdapter() {
            super(ViewFeedbackMainActivity.this,
                    ResourceUtil.getLayoutId(ViewFeedbackMainActivity.this, "jconnect_droid_view_feedback_main_listitem"),
                    0,
                    Lists.newArrayList(issueComments)
            );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View itemView = ViewAdapterUtils.getOrInflate(getContext(),
                    ResourceUtil.getLayoutId(ViewFeedbackMainActivity.this, "jconnect_droid_view_feedback_main_listitem"),
                    convertView,
                    parent
            );
            Comment current = getItem(position);
            String username = getUsername(current);
            // The bold span covers the name and the two characters of ": ", so a two-letter name
            // is bold over positions 0 to 4.
            SpannableString contents = new SpannableString(username + ": " + current.getText());
            contents.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length() + 2, 0);
            // Own comments go in contents2 and others in contents1; both views are set every time
            // because recycled rows keep earlier text.
            if(isGameUser(current)) {
                UiUtil.findTextView(itemView, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents1")).setBackgroundResource(android.R.color.white);
                UiUtil.findTextView(itemView, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents1")).setText("");
                UiUtil.findTextView(itemView, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents2")).setText(contents);
            }else {
                UiUtil.findTextView(itemView, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents1")).setText(contents);
                UiUtil.findTextView(itemView, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents2")).setText("");
                UiUtil.findTextView(itemView, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents2")).setBackgroundResource(android.R.color.white);
            }
            UiUtil.findTextView(itemView, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.date")).setText(formatDate(current));
            return itemView;
        }

        private String getUsername(Comment current) {
            // The shown name depends only on isGameUser, not on the comment's real username.
            return isGameUser(current) ? getString(ResourceUtil.getStringId(ViewFeedbackMainActivity.this, "jconnect.droid.me")) :
                    getString(ResourceUtil.getStringId(ViewFeedbackMainActivity.this, "jconnect.droid.fc"));
        }

        private boolean isGameUser(Comment current) {
            // True for system-user comments and for comments with the same username as the
            // synthetic header.
            return current.isSystemUser() || current.getUsername().equals("jiraconnectuser");
        }

        private CharSequence formatDate(Comment current) {
            // A new formatter per call gives the comment date to the minute in the device's
            // default locale and time zone.
            String pattern = "yyyy-MM-dd HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.format(current.getDate());
        }
    }
}
