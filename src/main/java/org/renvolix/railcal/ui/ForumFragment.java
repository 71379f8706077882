/*
 * Runs the forum entry screen: a login form and a list of forum tabs, all fed by CursorLoaders
 * against the app's datasrc content provider. Email/password login starts loader 5 and Facebook
 * login starts loader 6. When either finishes, every tab loader (ids 100 to 114) is restarted. Tab
 * loader results decide the screen: a null cursor shows or hides the login form from the "Auth"
 * preference, and a real cursor hides the form and fills the list. Tapping a row opens
 * ForumActivity with that row's tab id. The static sFragment lets the anonymous listeners pass
 * this fragment as loader callbacks and as the Facebook login host.
 */
package org.renvolix.railcal.ui;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class ForumFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    MyListAdapter mAdapter;
    /**
     * Indexed directly by the "_id" column in bindView, so tab ids must fall in 0..7; a larger id
     * throws inside bindView's try, and that row's text is left unset.
     */
    public static String[] groupTypes = {"All", "Public", "Private", "Admin", "Convention", "Monitor", "RF Club", "My Posts"};
    /**
     * Set by newInstance and again by onCreateView, so it points at the most recently created or
     * shown instance.
     */
    public static ForumFragment sFragment;
    private View mRootView;
    /**
     * Clear ("x") icon shown at the right end of the email and password fields while they hold
     * text.
     */
    Drawable clearDrawable;
    /**
     * Created in init; onActivityResult forwards results to it so the Facebook callback registered
     * in init can fire.
     */
    CallbackManager mCallbackManager;

    public static ForumFragment newInstance() {
        sFragment = new ForumFragment();
        return sFragment;
    }

    /**
     * Static so the row touch listener can hand the touched tab id to MyGestureListener, which has
     * no row reference.
     */
    private static int sTabID;

    public ForumFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        sFragment = this;
        mRootView = inflater.inflate(R.layout.fragment_forum, container, false);
        clearDrawable = getResources().getDrawable(R.mipmap.ic_action_close);
        // setCompoundDrawables draws with the drawable's own bounds, so without this the clear
        // icon would have zero size.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        // The spinner and message are shown before init starts the first tab load and are hidden
        // in onLoadFinished.
        showWait();
        init();

        return mRootView;
    }

    /**
     * Wires both text fields, the login buttons and the refresh button, then attaches an empty
     * adapter and loads tab 0 without forcing.
     */
    public void init() {
        final EditText emailView = (EditText) mRootView.findViewById(R.id.email);
        emailView.requestFocus();
        emailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Slot 2 is the right-hand drawable; the icon appears only while the field is
                // non-empty.
                emailView.setCompoundDrawables(null, null, emailView.getText()
                        .toString().equals("") ? null : clearDrawable, null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        emailView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without the icon there is nothing to hit, so the touch goes straight to the
                // EditText.
                if (emailView.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // A tap counts as hitting the icon when it lands right of width minus right
                // padding minus icon width, e.g. 400 - 16 - 48 = 336. The method always returns
                // false, so the field still gets the touch for focus and cursor placement.
                if (event.getX() > emailView.getWidth()
                        - emailView.getPaddingRight()
                        - clearDrawable.getIntrinsicWidth()) {
                    emailView.setText("");
                    emailView.setCompoundDrawables(null, null, null, null);
                }
                return false;
            }
        });

        final EditText pwdView = (EditText) mRootView.findViewById(R.id.pwd);
        // This call runs after the email field's requestFocus, so the password field ends up
        // focused.
        pwdView.requestFocus();
        pwdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pwdView.setCompoundDrawables(null, null, pwdView.getText()
                        .toString().equals("") ? null : clearDrawable, null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        pwdView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (pwdView.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                if (event.getX() > pwdView.getWidth()
                        - pwdView.getPaddingRight()
                        - clearDrawable.getIntrinsicWidth()) {
                    pwdView.setText("");
                    pwdView.setCompoundDrawables(null, null, null, null);
                }
                return false;
            }
        });

        Button btnLogin = (Button) mRootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailView.getText().toString();
                // An empty email or an empty password makes the button do nothing: no message and
                // no wait indicator.
                if (email.isEmpty()) {
                    return;
                }
                String pwd = pwdView.getText().toString();
                if (pwd.isEmpty()) {
                    return;
                }
                showWait();
                Bundle args = new Bundle();
                args.putString("email", email);
                args.putString("pwd", pwd);
                // Id 5 selects the login URI in onCreateLoader; restartLoader discards any earlier
                // result, so each tap queries again with the new credentials.
                getLoaderManager().restartLoader(5, args, sFragment);

            }
        });

        Button btnFBLogin = (Button) mRootView.findViewById(R.id.btnFBLogin);
        btnFBLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result comes back through onActivityResult into mCallbackManager and then to
                // the callback registered below.
                LoginManager.getInstance().logInWithReadPermissions(sFragment, Arrays.asList("public_profile"));
            }
        });
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                showWait();
                Bundle args = new Bundle();

                // The access token goes under key "a", which onCreateLoader reads for loader 6.
                args.putString("a", result.getAccessToken().getToken());

                getLoaderManager().restartLoader(6, args, sFragment);

            }

            // Cancel and error change nothing on screen, and no wait indicator was shown for the
            // Facebook flow.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });

        Button btn = (Button) mRootView.findViewById(R.id.btnRefForum);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWait();
                // Forces a reload of tab ids 0..14 with pub 1, i.e. loaders 100..114.
                for (int i = 0; i < 15; i++) {
                    reloadForumTabs(i, 1, true);
                }
            }
        });

        // Starts with no cursor and empty column mappings because bindView fills each row by hand.
        mAdapter = new MyListAdapter(getActivity(), R.layout.fragment_tab_row, null,
                new String[0], new int[0], 0);
        setListAdapter(mAdapter);
        // Only tab 0 is requested at start, with pub 0 and no force.
        reloadForumTabs(0, 0, false);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItem returns the adapter's cursor already moved to this row.
        Cursor cur = (Cursor) mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ForumActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("forumTabID", cur.getInt(cur.getColumnIndex("_id")));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Loader id is tab id plus 100, so each tab gets its own loader and lands in the id >= 100
     * branches; force is sent as 1 or 0.
     */
    public void reloadForumTabs(int forumTabID, int pub, boolean force) {
        Bundle args = new Bundle();
        args.putInt("page", forumTabID);
        args.putInt("pub", pub);
        if (force) {
            args.putInt("force", 1);
        } else
            args.putInt("force", 0);
        getLoaderManager().restartLoader(forumTabID + 100, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each query passes selection "1" and puts its real parameters in selectionArgs as strings
        // (page, pub and force here) for the provider to read.
        if (id >= 100) {
            return new CursorLoader(
                    getActivity(),
                    Uri.parse("content://org.renvolix.railcal.datasrc/forumtabs"),
                    null,
                    "1",
                    new String[]{String.valueOf(args.getInt("page")), String.valueOf(args.getInt("pub")), String.valueOf(args.getInt("force"))},
                    null);
        } else if (id == 5) {
            return new CursorLoader(
                    getActivity(),
                    Uri.parse("content://org.renvolix.railcal.datasrc/login"),
                    null,
                    "1",
                    new String[]{args.getString("email"), args.getString("pwd")},
                    null);
        } else if (id == 6) {
            return new CursorLoader(
                    getActivity(),
                    Uri.parse("content://org.renvolix.railcal.datasrc/fblogin"),
                    null,
                    "1",
                    new String[]{args.getString("a")},
                    null);
        }
        // Any other id gets no loader.
        return null;
    }

    private void showLogin() {
        mRootView.findViewById(R.id.email).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.pwd).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.btnLogin).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.btnFBLogin).setVisibility(View.VISIBLE);
    }

    private void hideLogin() {
        mRootView.findViewById(R.id.email).setVisibility(View.GONE);
        mRootView.findViewById(R.id.pwd).setVisibility(View.GONE);
        mRootView.findViewById(R.id.btnLogin).setVisibility(View.GONE);
        mRootView.findViewById(R.id.btnFBLogin).setVisibility(View.GONE);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every tab loader writes into the single shared adapter, so the list shows whichever tab
        // result arrived last.
        if (loader.getId() >= 100) {

            hideWait();
            if (data == null) {
                // A null cursor means no tab data. "Auth" at its default of 0 brings back the
                // login form.
                if (GetNet.getPrefInt(getActivity(), "Auth", 0) == 0) {
                    showLogin();
                } else {
                    hideLogin();
                }
            } else {

                Button btnMemberID = (Button) mRootView.findViewById(R.id.btnMemberID);
                btnMemberID.setVisibility(View.VISIBLE);
                btnMemberID.setText(("Member# " + GetNet.getPrefInt(getActivity(), "userID", 0)));
                mRootView.findViewById(R.id.btnRefForum).setVisibility(View.VISIBLE);
                hideLogin();
                // swapCursor returns the old cursor without closing it, and the return value is
                // dropped here.
                mAdapter.swapCursor(data);
                getListView().setVisibility(View.VISIBLE);
            }
        } else if (loader.getId() == 5 || loader.getId() == 6) {
            // Runs after either login loader, whatever cursor it returned, and forces a reload of
            // tabs 0..14 with pub 0.
            try {
                for (int i = 0; i < 15; i++) {
                    reloadForumTabs(i, 0, true);
                }
            } catch (Exception e) {
                MyOtherUtils.myLogE(e);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The progress bar is null-checked but loginMessage is not, so the layout must contain
     * loginMessage.
     */
    private void showWait() {
        View pb = mRootView.findViewById(R.id.progressBar);
        if (pb != null)
            pb.setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.loginMessage).setVisibility(View.VISIBLE);
    }

    private void hideWait() {
        View pb = mRootView.findViewById(R.id.progressBar);
        if (pb != null)
            pb.setVisibility(View.GONE);
        mRootView.findViewById(R.id.loginMessage).setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding the Facebook login result never reaches the registered callback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private class MyListAdapter extends SimpleCursorAdapter {
        private GestureDetector mDetector;

        public MyListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            mDetector = new GestureDetector(context, new MyGestureListener());
            mDetector.setIsLongpressEnabled(true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);


            // Colours alternate by even or odd position, regardless of a row's tab.
            if (position % 2 == 0)
                row.setBackgroundColor(Color.parseColor("#FFD7B8"));
            else
                row.setBackgroundColor(Color.parseColor("#FFE8D8"));
            return row;
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            try {
                // Builds text such as "Public - 12 posts.   (3 new)" for _id 1, in bold when there
                // are new posts.
                final int forumTabID = cursor.getInt(cursor.getColumnIndex("_id"));
                final int numnewPosts = cursor.getInt(cursor.getColumnIndex("NumNewPosts"));
                final int numPosts = cursor.getInt(cursor.getColumnIndex("NumPosts"));
                String tab = ForumFragment.groupTypes[forumTabID] + " - " + numPosts + " posts.   " + "(" + numnewPosts + " new)";
                if (numnewPosts > 0)
                    ((TextView) view.findViewById(R.id.tab)).setTypeface(null, Typeface.BOLD);
                else
                    ((TextView) view.findViewById(R.id.tab)).setTypeface(null, Typeface.NORMAL);
                ((TextView) view.findViewById(R.id.tab)).setText(tab);

                // Returning true consumes every touch on the row, so opening a tab goes through
                // the gesture detector rather than only onListItemClick.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        // Stored before the detector sees the event, so a confirmed single tap
                        // uses the row touched last.
                        sTabID = forumTabID;
                        mDetector.onTouchEvent(event);
                        return true;
                    }
                });

            } catch (Exception e) {
                MyOtherUtils.myLogE(e);
            }


        }
    }

    /**
     * onSingleTapConfirmed fires only once a double tap is ruled out, so the tab opens after that
     * short delay.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Intent intent = new Intent(ForumFragment.this.getActivity(), ForumActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("forumTabID", sTabID);
            intent.putExtras(bundle);
            ForumFragment.this.startActivity(intent);
            return true;
        }

    }

}
