package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets up the content, the title and the menu items that lead to the app's
 * other screens, and asks each screen for its ad policy and theme colours.
 */
public abstract class AndromoActivity extends Activity
{
    /**
     * Menu group of the items that open the other screens.
     */
    private static final int SCREEN_MENU_GROUP = 100;

    /**
     * Decides from a screen's ad policy name whether ads may be shown.
     */
    public static class AdPolicy
    {
        /**
         * @param policy The screen's ad policy; "none" means no ads.
         * @return true if the policy allows ads.
         */
        public boolean check(Context context, String policy)
        {
            // A null policy also means no ads. The match is exact and case-sensitive, so "None"
            // allows ads.
            return policy != null && !"none".equals(policy);
        }
    }

    /**
     * @return The class names of the app's screens, in menu order.
     */
    public abstract String[] getActivityClasses();

    /**
     * @return The screen's title.
     */
    protected abstract String getActivityTitle();

    /**
     * @return The screen's type, such as "Audio".
     */
    protected abstract String getActivityType();

    /**
     * @return true if the screen's ad policy allows ads.
     */
    protected abstract boolean checkAdPolicy();

    /**
     * Sets the screen's content view; called from onCreate.
     */
    protected abstract void setContentLayout();

    /**
     * Applies the theme colours to the screen's controls; called once the screen has built its views.
     * @param backgroundColor The controls' background colour, or -1 to keep it.
     * @param accentColor The controls' colour, or -1 to take it from the toolbar theme.
     */
    protected abstract void onThemeColorChanged(int backgroundColor, int accentColor);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before setContentLayout so that code run while the content is built finds the
        // context. AudioCacheMap.cacheDirectory, for one, returns null before init.
        NetworkState.init(getApplicationContext());
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the subclass's views exist. The accent of -1 makes the screen
        // take it from the toolbar theme.
        onThemeColorChanged(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Shows the string as the title in the action bar.
     */
    protected void setTitleBarText(int stringResId)
    {
        setTitle(stringResId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setTitle(stringResId);
    }

    /**
     * Adds one item for each of the app's other screens, titled with the screen's label.
     * @return true, so the menu is shown.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
    {
        PackageManager packageManager = getPackageManager();
        String[] classNames = getActivityClasses();
        for (int i = 0; i < classNames.length; i++)
        {
            // The current screen gets no item of its own.
            if (classNames[i].equals(getClass().getName()))
                continue;
            ComponentName screen = new ComponentName(this, classNames[i]);
            try
            {
                CharSequence label = packageManager.getActivityInfo(screen, 0).loadLabel(packageManager);
                // Id and order come from the position in getActivityClasses, so items keep the
                // array's order and ids stay distinct. For example, the class at i = 2 gets id
                // Menu.FIRST + 2 and order Menu.CATEGORY_SECONDARY + 2.
                menu.add(SCREEN_MENU_GROUP, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i, label)
                        .setIntent(new Intent().setComponent(screen));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // A class the manifest does not declare can't be opened, so it gets no item.
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only items of the screen group carry a screen intent. All other items go to the
        // framework.
        if (item.getGroupId() == SCREEN_MENU_GROUP && item.getIntent() != null)
        {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the next ads when the screen's policy allows ads; screens add their content ad.
     */
    public void loadNextInterstitialAd()
    {
        // Nothing is refreshed when the policy forbids ads.
        if (checkAdPolicy())
            AdManager.refresh();
    }

    /**
     * @return The object to keep across a configuration change, or null.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Forwards the platform callback to the overridable hook. The default null keeps nothing
        // across the change.
        return onRetainCustomNonConfigurationInstance();
    }
}
