/*
 * Shows an ad view in a PopupWindow placed over a parent activity's window. setAdView stores the
 * view and position, then builds the window on the UI thread. The build uses the full-screen,
 * full-width, lightbox and focusable flags as they stand at that moment, and the setters
 * afterwards only patch an existing window. show, hide and destroy hand their window and view work
 * to the activity's runOnUiThread. The window object survives hide, so a later show reuses it.
 */
package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

public class AetherBannerAd {
    private final static String LOG_TAG = "AetherBannerAd";

    private Activity mParentActivity;
    private PopupWindow mPopupWindow;
    private View mAdView;
    /**
     * Position name read by showWindow. It must be non-null there, since a switch on a null String
     * throws NullPointerException.
     */
    private String mPosition;
    /**
     * Layout flags read when the window is built. Full-screen wins over full-width, and with
     * neither set the window wraps the ad view.
     */
    private boolean mFullScreen = false;
    private boolean mFullWidth = false;
    private boolean mFocusable = false;
    private boolean mLightBox = false;
    private PopupWindow.OnDismissListener mDismissListener = null;

    public AetherBannerAd(Activity parentActivity)
    {
        mParentActivity = parentActivity;
    }

    /**
     * Window creation goes through runOnUiThread, so set any flags that must shape the new window
     * before this call. When called off the UI thread, mPopupWindow may still be null when this
     * returns.
     */
    public void setAdView(View view, String position)
    {
        mAdView = view;
        mPosition = position;
        createWindow();
    }

    /**
     * On an existing window this changes only the content view's layout params, not the window
     * size given at construction.
     */
    public void setFullScreen(boolean fullScreen)
    {
        mFullScreen = fullScreen;
        if (mPopupWindow != null) {
            if (mFullScreen) {
                mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            else {
                mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public void setFullWidth(boolean fullWidth)
    {
        mFullWidth = fullWidth;
        if (mPopupWindow != null) {
            if (mFullWidth) {
                mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Swaps the window background: the dimming drawable when on, none when off.
     */
    public void setLightBox(boolean lightBox)
    {
        mLightBox = lightBox;
        if (mPopupWindow != null) {
            mPopupWindow.setBackgroundDrawable(mLightBox ? buildLightBoxDrawable() : null);
        }
    }

    private ColorDrawable buildLightBoxDrawable()
    {
        // ARGB color int: black with alpha 0xCC, about 80% opaque (204 of 255).
        return new ColorDrawable(0xCC000000);
    }

    public void setFocusable(boolean focusable)
    {
        mFocusable = focusable;
        if (mPopupWindow != null) {
            mPopupWindow.setFocusable(mFocusable);
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener)
    {
        mDismissListener = listener;
        if (mPopupWindow != null) {
            mPopupWindow.setOnDismissListener(mDismissListener);
        }
    }

    public View getAdView()
    {
        return mAdView;
    }

    public void show()
    {
        showWindow();
    }

    /**
     * Precondition: setAdView has been called and the window built, as both mAdView and
     * mPopupWindow are dereferenced. The view is set GONE and the window dismissed but kept;
     * showWindow makes the view visible again.
     */
    public void hide()
    {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.setVisibility(View.GONE);
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * Does nothing if the window was never built. Otherwise it dismisses the window if shown, then
     * detaches the ad view from its parent, since Android refuses to add a view that still has a
     * parent to another container.
     */
    public void destroy()
    {
        if (mPopupWindow == null) {
            return;
        }

        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }

                ViewParent parent = mAdView.getParent();
                if (parent != null) {
                    if (parent instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) parent;
                        viewGroup.removeView(mAdView);
                    }
                }
            }
        });
    }

    /**
     * Looks up setWindowLayoutType among PopupWindow's declared methods and makes it accessible
     * before invoking it. Any failure is logged as a warning and the window keeps its default
     * layout type.
     */
    private static void setPopUpWindowLayoutType(PopupWindow aPopupWindow, int aLayoutType)
    {
        try {
            // Get the setWindowLayoutType method
            final Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType" , new Class[] { int.class });
                method.setAccessible(true);
            // Invoke the popupWindow method
            method.invoke(aPopupWindow, aLayoutType);
        } catch (Exception e) {
            Log.w(LOG_TAG, e.getLocalizedMessage());
        }
    }

    private void createWindow()
    {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createWindowHelper();
            }
        });
    }

    /**
     * Must run on the UI thread. Only the full-width and wrap branches pass mFocusable at
     * construction. Only the full-screen branch sets the dialog animation and the lightbox
     * background.
     */
    private void createWindowHelper()
    {
        if (mFullScreen) {
            mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            if (mLightBox) {
                mPopupWindow.setBackgroundDrawable(buildLightBoxDrawable());
            }
            else {
                mPopupWindow.setBackgroundDrawable(null);
            }
        }
        else if (mFullWidth) {
            mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mFocusable);
        }
        else {
            mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, mFocusable);
        }
        // Copies the activity window's attribute flags into the content view's system UI
        // visibility.
        mPopupWindow.getContentView().setSystemUiVisibility(mParentActivity.getWindow().getAttributes().flags);

        // A sub-panel is shown above its attached application window and above ordinary
        // application panels.
        setPopUpWindowLayoutType(mPopupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        if (mDismissListener != null) {
            mPopupWindow.setOnDismissListener(mDismissListener);
        }
    }

    private void showWindow()
    {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Bottom-center is kept for "bottom" and for any name not matched below. For
                // example, "topRight" gives TOP|RIGHT, while "middle" stays bottom-center.
                int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                if (mPopupWindow == null) {
                    createWindowHelper();
                }
                // hide() left the view gone; a reused window shows it again.
                mAdView.setVisibility(View.VISIBLE);

                switch (mPosition) {
                    case "top":
                        gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        break;
                    case "topLeft":
                        gravity = Gravity.TOP | Gravity.LEFT;
                        break;
                    case "topRight":
                        gravity = Gravity.TOP | Gravity.RIGHT;
                        break;
                    case "center":
                        gravity = Gravity.CENTER;
                        break;
                    case "bottomLeft":
                        gravity = Gravity.BOTTOM | Gravity.LEFT;
                        break;
                    case "bottomRight":
                        gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                }

                // Anchors to the activity's root decor view with zero offsets, so gravity alone
                // decides where the window sits.
                mPopupWindow.showAtLocation(mParentActivity.getWindow().getDecorView().getRootView(), gravity, 0, 0);
            }
        });
    }
}
