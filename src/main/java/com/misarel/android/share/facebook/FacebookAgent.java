/*
 * Shares photos and link posts to Facebook for a Cocos2d-x game and passes each outcome to an
 * InvokeCallback on the GL thread. A photo share starts at readyToPostPhoto, which stores the
 * image and callback and calls performPublish; that either posts at once, asks for publish
 * permission, or logs in first, recording the request in pendingAction. Session callbacks later
 * run handlePendingAction, which clears the pending state before posting, or cancelPendingAction,
 * which reports a cancel or an error. The host activity must forward its lifecycle calls and
 * onActivityResult here so that logins and native dialogs can finish.
 */
package com.misarel.android.share.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.misarel.android.IPlatformConnect;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FacebookAgent implements IPlatformConnect {
	private static final String TAG = "FacebookAgent";
	private static final String PERMISSION = "publish_actions";

	/**
	 * Created in the constructor and fed every lifecycle and activity-result call. It tracks
	 * native dialogs, whose results come back through dialogCallback.
	 */
	private UiLifecycleHelper uiHelper;
	private Cocos2dxActivity mainActivity;

	/**
	 * Records which share is waiting on a login or a permission grant. Only POST_PHOTO leads to
	 * any work in handlePendingAction.
	 */
	private enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}

	private PendingAction pendingAction = PendingAction.NONE;
	/**
	 * Image and callback of the latest share request. They are read later by the deferred posting
	 * path and by dialogCallback, so a newer request replaces them.
	 */
	private Bitmap pendingImage;
	private InvokeCallback pendingCallback;

	/**
	 * Checked once at construction: whether the installed Facebook app can show the native share
	 * dialog, and whether that dialog can share photos.
	 */
	private boolean canPresentShareDialog;
	private boolean canPresentShareDialogWithPhotos;

	private Session.StatusCallback uiHelperCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Receives the result of a native share dialog through onActivityResult. It reports to
	 * whatever pendingCallback holds at that moment, copied into a final local for the GL-thread
	 * runnable.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, final Exception error, Bundle data) {
			Log.d(TAG, String.format("Error: %s", error.toString()));
			final InvokeCallback callback = pendingCallback;
			mainActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					callback.onError(0, "分享失败:" + error.getMessage());
				}
			});
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, final Bundle data) {
			Log.d(TAG, "Success!");
			final InvokeCallback callback = pendingCallback;
			mainActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(String.valueOf(data));
				}
			});
		}
	};

	public FacebookAgent(Context context, Bundle savedInstanceState) {
		// The context must be a Cocos2dxActivity, or this cast throws ClassCastException.
		mainActivity = (Cocos2dxActivity) context;

		uiHelper = new UiLifecycleHelper(mainActivity, uiHelperCallback);
		uiHelper.onCreate(savedInstanceState);

		canPresentShareDialog = FacebookDialog.canPresentShareDialog(mainActivity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
		canPresentShareDialogWithPhotos = FacebookDialog.canPresentShareDialog(mainActivity, FacebookDialog.ShareDialogFeature.PHOTOS);
	}

	// ---------photo post

	private void performPublish(final PendingAction action, boolean allowNoSession) {
		// An open session posts at once when publish permission is held, and otherwise requests it
		// and waits for onSessionStateChange. When allowNoSession is true (the native photo dialog
		// is available), it posts without a session. Otherwise it opens a session and lets the
		// login callback post or cancel.
		Session session = Session.getActiveSession();
		Log.d(TAG, "performPublish    !!!" + session);
		if (session != null && session.isOpened()) {
			Log.d(TAG, "performPublish    !!! 77");

			pendingAction = action;
			if (hasPublishPermission()) {
				Log.d(TAG, "performPublish    !!! 80");
				handlePendingAction();
			} else {
				Log.d(TAG, "performPublish    !!! 85");
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mainActivity, PERMISSION));
			}
		} else if (allowNoSession) {
			Log.d(TAG, "performPublish    !!! 93");
			pendingAction = action;
			handlePendingAction();
		} else if (session == null || !session.isOpened()) {
			Log.d(TAG, "performPublish    !!! 100");

			Session.StatusCallback callback = new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					Log.d(TAG, "session: " + session);
					if (state.isOpened() && exception == null) {
						Log.d(TAG, "Logged in...");
						// postPhoto asks for publish permission itself if the login granted only
						// read access.
						FacebookAgent.this.handlePendingAction();
					} else if (state.isClosed() || exception != null) {
						Log.d(TAG, "Logged out...");
						FacebookAgent.this.cancelPendingAction(exception);
					}
				}

			};
			// Set before the login, whose callback then runs it only while it is still pending.
			pendingAction = action;

			try {
				// A session that was created but never opened or closed is opened for read in
				// place. A null or closed one is replaced by a new active session, which shows the
				// login UI.
				if (session != null && !session.isOpened() && !session.isClosed()) {
					session.openForRead(new Session.OpenRequest(mainActivity).setCallback(callback));
				} else {
					Session.openActiveSession(mainActivity, true, callback);
				}
			} catch (final FacebookException e) {
				Log.e(TAG, "share failed.", e);
				// The pending state is cleared so that a later session callback neither posts nor
				// reports this request again.
				pendingAction = PendingAction.NONE;
				mainActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						pendingCallback.onError(0, "分享失败:" + e.getMessage());
					}
				});

			}

		}
	}

	private void handlePendingAction() {
		// Reads and then resets pendingAction before posting, so a second session callback for the
		// same request finds NONE and does nothing.
		PendingAction previouslyPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
		case POST_PHOTO:
			postPhoto(pendingImage, pendingCallback);
			break;
		default:
			break;
		}
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		Log.d(TAG, "session: " + session);

		if (state.isOpened()) {
			Log.d(TAG, "Logged in...");
			// A photo waiting for publish permission goes out once the permission is granted, and
			// its share ends when the request is refused.
			if (exception != null) {
				cancelPendingAction(exception);
			} else if (pendingAction != PendingAction.NONE && hasPublishPermission()) {
				handlePendingAction();
			}
		} else if (state.isClosed()) {
			Log.d(TAG, "Logged out...");
		}
	}

	/**
	 * Ends a share whose login or permission request was cancelled or failed, telling its caller.
	 */
	private void cancelPendingAction(final Exception exception) {
		// Returns early when nothing is pending, so a request is reported from here at most once.
		if (pendingAction == PendingAction.NONE) {
			return;
		}
		pendingAction = PendingAction.NONE;
		reportCancelOrError(pendingCallback, exception);
	}

	/**
	 * Tells the caller on the GL thread that a share was cancelled (no exception, or a cancel) or
	 * failed.
	 */
	private void reportCancelOrError(final InvokeCallback callback, final Exception exception) {
		mainActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// A null exception counts as a user cancel; shareWithWeb passes null when the
				// dialog returns no post id.
				if (exception == null || exception instanceof FacebookOperationCanceledException) {
					callback.onCancel();
				} else {
					callback.onError(0, "分享失败:" + exception.getMessage());
				}
			}
		});
	}

	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		// True only when the active session already holds publish_actions; no session, or a
		// session without it, gives false.
		return session != null && session.getPermissions().contains(PERMISSION);
	}

	private FacebookDialog.PhotoShareDialogBuilder createShareDialogBuilderForPhoto(Bitmap... photos) {
		return new FacebookDialog.PhotoShareDialogBuilder(mainActivity).addPhotos(Arrays.asList(photos));
	}

	/**
	 * picUrl is a local file path; an unreadable file is reported to the callback.
	 */
	public void readyToPostPhoto(final String picUrl, final InvokeCallback callback) {
		// decodeFile returns null for a missing or undecodable file, and that case is reported as
		// an error on the GL thread.
		Bitmap img = BitmapFactory.decodeFile(picUrl);
		if (img == null) {
			mainActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					callback.onError(0, "picture decode failed:" + picUrl);
				}
			});
			return;
		}
		readyToPostPhoto(img, callback);
	}

	public void readyToPostPhoto(Bitmap img, InvokeCallback callback) {
		// Stored before performPublish because its deferred paths read pendingImage and
		// pendingCallback later.
		pendingImage = img;
		pendingCallback = callback;
		performPublish(PendingAction.POST_PHOTO, canPresentShareDialogWithPhotos);
	}

	public void postPhoto(final Bitmap img, final InvokeCallback callback) {
		Log.d(TAG, "start post photo");

		// The native dialog path needs no session or permission. Otherwise an upload is made only
		// with publish permission; without it, the request is stored as pending and the permission
		// is asked for.
		if (canPresentShareDialogWithPhotos) {
			// The dialog is built and shown on the UI thread. uiHelper tracks the call so that its
			// result arrives through onActivityResult and dialogCallback, not through the callback
			// argument.
			MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FacebookDialog shareDialog = createShareDialogBuilderForPhoto(img).build();
					uiHelper.trackPendingDialogCall(shareDialog.present());
				}
			});
		} else if (hasPublishPermission()) {
			try {
				mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Uses the active session at the time the runnable runs. The bitmap is
						// recycled as soon as the response arrives, so img cannot be drawn again
						// after posting.
						Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), img, new Request.Callback() {
							@Override
							public void onCompleted(final Response response) {
								img.recycle();
								final FacebookRequestError error = response.getError();
								if (error == null) {
									Log.d(TAG, "post photo success!");
									mainActivity.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											callback.onSuccess(response.toString());
										}
									});
								} else {
									Log.d(TAG, "post photo error!" + error.getErrorCode() + " : " + error.getErrorMessage());
									mainActivity.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											callback.onError(error.getErrorCode(), error.getErrorMessage());
										}
									});
								}
							}
						});
						request.executeAsync();
					}
				});
			} catch (final Exception e) {
				// Show the error
				Log.e(TAG, "share failed.", e);
				mainActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						callback.onError(0, "分享失败:" + e.getMessage());
					}
				});
			}
		} else {
			// With no native dialog and no permission, the photo is recorded as pending. If a
			// session is open, publish permission is requested and onSessionStateChange posts the
			// photo once it is granted.
			pendingAction = PendingAction.POST_PHOTO;
			pendingImage = img;
			pendingCallback = callback;
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mainActivity, PERMISSION));
			}
		}
	}

	public void share(String caption, String description, String picUrl, InvokeCallback callback) {
		// The native share dialog is used when the Facebook app supports it, otherwise a web feed
		// dialog. Both report the outcome through callback.
		if (FacebookDialog.canPresentShareDialog(mainActivity.getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			shareWithApp(caption, description, picUrl, callback);
		} else {
			shareWithWeb(caption, description, picUrl, callback);
		}
	}

	public void shareWithApp(String caption, String description, String picUrl, InvokeCallback callback) {
		FacebookDialog.ShareDialogBuilder shareDialogBuilder = new FacebookDialog.ShareDialogBuilder(mainActivity);
		shareDialogBuilder.setCaption(caption);
		shareDialogBuilder.setDescription(description);
		shareDialogBuilder.setPicture(picUrl);
		shareDialogBuilder.setLink("https://developers.facebook.com/android");

		// The dialog's outcome reaches this callback through dialogCallback after
		// onActivityResult.
		pendingCallback = callback;
		FacebookDialog shareDialog = shareDialogBuilder.build();
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}

	public void shareWithWeb(String caption, String description, String picUrl, final InvokeCallback callback) {
		// The feed dialog needs a session that is logged in.
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			mainActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					callback.onError(0, "分享失败:not logged in to Facebook");
				}
			});
			return;
		}
		Bundle params = new Bundle();
		// The name and link are fixed; caption, description and picture come from the caller.
		params.putString("name", "Facebook SDK for Android");
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", "https://developers.facebook.com/android");
		params.putString("picture", picUrl);

		WebDialog.FeedDialogBuilder feedDialogBuilder = new WebDialog.FeedDialogBuilder(mainActivity, Session.getActiveSession(), params);

		WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					final String postId = values.getString("post_id");
					// No error and no post_id means the dialog was closed without posting, which
					// is reported as a cancel.
					if (postId != null) {
						Log.d(TAG, "Posted story success, id: " + postId);
						mainActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(postId);
							}
						});
					} else {
						Log.d(TAG, "Publish cancelled");
						reportCancelOrError(callback, null);
					}
				} else if (error instanceof FacebookOperationCanceledException) {
					Log.d(TAG, "Publish cancelled");
					reportCancelOrError(callback, error);
				} else {
					Log.d(TAG, "Error posting story");
					reportCancelOrError(callback, error);
				}
			}
		};
		feedDialogBuilder.setOnCompleteListener(listener);

		WebDialog feedDialog = feedDialogBuilder.build();
		feedDialog.show();
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

		// The result goes first to the active session, which completes a login or permission
		// request, and then to uiHelper for native dialog results. An active session must exist
		// here.
		Session.getActiveSession().onActivityResult(mainActivity, requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}

	@Override
	public void onResume() {
		uiHelper.onResume();
		// Also logs an app activation event through Facebook's analytics on every resume.
		AppEventsLogger.activateApp(mainActivity);
	}

	/**
	 * Does nothing for this agent; resume handling is done in onResume().
	 */
	@Override
	public void onResume(Context context, String gspAppId, Intent intent) {

	}

	@Override
	public void onDestroy() {
		uiHelper.onDestroy();
	}

	@Override
	public void onPause() {
		uiHelper.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	}
}
