/*
 * Base activity that installs a process-wide crash handler and a waiting dialog when it is
 * created. The crash handler shows a toast. It can also open an e-mail composer with the stack
 * traces, then finishes the activity and passes the crash on to the handler that was there before.
 * The waiting dialog is shown at once and pinned near the top of the screen. working(boolean)
 * shows and hides it, onDestroy dismisses it, and setTitle sends titles to the action bar.
 */
package com.solvoto.free_retrieve_prod_2547;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.solvoto.free_retrieve_prod_2547.views.ExceptionHandlingFragmentActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class AbstractMainActivity extends ExceptionHandlingFragmentActivity {

	private Dialog progress;
	protected boolean useEmailErrorHandler;
	private CharSequence title;
	private static Thread.UncaughtExceptionHandler systemErrorHandler;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// parseBoolean gives true only for the text "true" in any letter case; any other value
		// turns the e-mail report off.
		useEmailErrorHandler = Boolean.parseBoolean(getString(R.string.guide_use_email_error_handler));

		// Installed early, so exceptions thrown later in onCreate already reach this handler.
		setupErrorHandler();

		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setCancelable(true);
			// The activity starts in the waiting state, which lasts until working(false) is
			// called.
			progress.show();
			progress.setContentView(R.layout.knowledge_app_wait);
			progress.setCanceledOnTouchOutside(false);
			WindowManager.LayoutParams wmlp = progress.getWindow().getAttributes();
			wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// The margin is a fraction of the screen height, so the top-gravity dialog sits 20% of
			// the way down.
			wmlp.verticalMargin = .2f;
			progress.getWindow().setAttributes(wmlp);
		}

		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// hide icon
				this.getActionBar().setIcon(R.drawable.blank);
			}

		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// dismiss removes the window, unlike the hide used by working(false), so it is not left
		// attached after the activity is gone.
		progress.dismiss();
		super.onDestroy();
	}

	@Override
	public void setTitle(CharSequence title) {
		// The activity's own title is not passed to super here; below Honeycomb the value is only
		// stored.
		this.title = title;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getActionBar().setTitle(this.title);
		}
	}

	protected void setupErrorHandler() {

		// Replaces the process-wide default handler; each activity's onCreate installs its own, so
		// the last one created wins. It goes on to the handler the process had before.
		Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// The handler can run on whichever thread crashed, so the toast is posted to the
				// UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(AbstractMainActivity.this, "Application has crashed.", Toast.LENGTH_LONG).show();
					}
				});

				if (AbstractMainActivity.this.useEmailErrorHandler) {
					try {
						// Collect the stack traces of the whole cause chain into an e-mail.
						Throwable e = ex;
						StringBuffer sb = new StringBuffer();
						// Walks the cause chain. For example, a RuntimeException caused by an
						// IOException yields two entries, each made of the message and the printed
						// trace.
						while (e != null) {
							StringWriter errors = new StringWriter();
							PrintWriter pw = new PrintWriter(errors);
							e.printStackTrace(pw);
							pw.flush();
							pw.close();
							sb.append("\r\n" + e.getMessage() + " : " + errors.getBuffer().toString());
							e = e.getCause();
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("plain/text");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "crash-reports@mail.example" });
						intent.putExtra(Intent.EXTRA_SUBJECT, "android slider error: ");
						intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
						AbstractMainActivity.this.startActivity(intent);
					} catch (Exception e) {
					}
				}

				// After finishing, the crash goes to the saved earlier handler, if there is one.
				finish();
				if (systemErrorHandler != null) systemErrorHandler.uncaughtException(thread, ex);
			};
		};

		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Every instance's handler has the same anonymous class. When activity B finds activity
		// A's handler installed, it keeps the previously saved handler, so handlers never chain to
		// each other.
		if (current == null || current.getClass() != handler.getClass()) systemErrorHandler = current;
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * For toggling the waiting dialog.
	 * 
	 * @param working
	 */
	public void working(boolean working) {

		// Failures such as showing after the activity's window has gone are printed and otherwise
		// ignored.
		if (working) {
			try {
				progress.show();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		if (!working) {
			try {
				progress.hide();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	}
}
