package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;

import com.renratia.mobile.symphony.R;

import java.util.Locale;

/**
 * Handles clicks on the help menu item by loading the help page for the current locale and
 * application version.
 */
public class HelpMenuItemClickHandler implements MenuItem.OnMenuItemClickListener
{
    private static final String TAG = "Symphony";

    private Context mContext;
    /**
     * A format string filled with the app version first and then the locale tag.
     */
    private final String HELP_URL;

    /**
     * Creates a new help menu item click listener.
     * 
     * @param context The help context.
     */
    public HelpMenuItemClickHandler(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context");
        }

        mContext = context;
        // The resource is read once here, so the format string stays fixed for this handler's
        // lifetime.
        HELP_URL = mContext.getResources().getString(R.string.helpUrl);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        onHelpClicked();
        // Returning true marks the click as consumed, so no other handler processes it.
        return true;
    }

    /**
     * Called when the help item was clicked. Loads the help URL for the app version and locale.
     */
    private void onHelpClicked()
    {
        Log.d(TAG, "HelpMenuItemClickHandler::onHelpClicked() - Help button clicked.");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(getHelpUri());
        mContext.startActivity(intent);
    }

    /**
     * Gets the help URI for the app version and locale.
     * 
     * @return The help URI.
     */
    private Uri getHelpUri()
    {
        // Argument order must match the placeholders in HELP_URL. For example, version "2.1" and
        // locale "en-US" fill the first and second placeholder in that order.
        return Uri.parse(String.format(HELP_URL, getAppVersion(), getLocaleString()));
    }

    /**
     * Gets the app version name from the package information.
     * 
     * @return The app version name, or "1.0" if it cannot be read.
     */
    public String getAppVersion()
    {
        // This fallback is used only when the package lookup throws. The help URL is still built
        // in that case, rather than the click failing.
        String result = "1.0";
        try
        {
            result = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Gets the app version code from the package information.
     * 
     * @return The app version code, or -1 if it cannot be read.
     */
    @SuppressWarnings("Unused")
    private int getVersionCode()
    {
        PackageInfo packageInfo = getPackageInfo();

        if (packageInfo == null)
        {
            // -1 means the package info could not be read; it is never a real version code.
            return -1;
        }

        return packageInfo.versionCode;
    }

    /**
     * Gets the package information.
     * 
     * @return The package information.
     */
    private PackageInfo getPackageInfo()
    {
        PackageInfo packageInfo;
        try
        {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Name not found", e);
            packageInfo = null;
        }

        return packageInfo;
    }

    /**
     * Gets a string describing the application locale.
     * 
     * @return A string describing the locale. An example return would be "en-US".
     */
    private String getLocaleString()
    {
        // The language tag joins its parts with hyphens, as in "en-US", rather than underscores as
        // in "en_US".
        return Locale.getDefault().toLanguageTag();
    }
}
