package com.mellazo.anasid.afasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

// Custom helper class to create the "About" dialog.
final class AboutDialogHelper {
    // This creates and returns a dialog that shows information about the application.
    static AlertDialog createAboutDialog(final Context context) {
        // The title resource is a format string that takes the app name as its argument, so each
        // translation can place the name where it fits.
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // Wrapping the context applies the AboutDialog style both to the dialog the builder
        // creates and to every view inflated through the wrapper.
        final ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        final AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(title);
        // Inflated through the themed wrapper with no parent; the builder attaches the view later
        // through setView.
        final View aboutView = View.inflate(wrapper, R.layout.about_dialog, null);
        final TextView appVersion = (TextView)aboutView.findViewById(R.id.app_version);
        if(appVersion != null) {
            // The formatted version string is parsed as HTML, so the resource may carry markup; a
            // failed package lookup gives an empty version here.
            appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, AboutDialogHelper.getAppVersionName(context))));
        }
        final TextView appDeveloper = (TextView)aboutView.findViewById(R.id.app_developer);
        if(appDeveloper != null) {
            // The movement method is needed for the anchor produced by fromHtml to react to taps;
            // without it the link is drawn but does nothing.
            appDeveloper.setMovementMethod(LinkMovementMethod.getInstance());
            // Bold link markup is passed as the format argument and turned into styled, clickable
            // text by fromHtml.
            appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b><a href=\"http://developer.example\">Example Developer</a></b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        final TextView buildVersion = (TextView)aboutView.findViewById(R.id.build_version);
        if(buildVersion != null) {
            buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.5.2/331"));
        }
        final TextView copyright = (TextView)aboutView.findViewById(R.id.copyright);
        if(copyright != null) {
            copyright.setText(context.getString(R.string.about_dialog_copyright, "2015"));
        }
        // The separator is shown explicitly, while the views hidden below use GONE so they take no
        // space in the layout.
        final View aboutSeparator = aboutView.findViewById(R.id.about_separator);
        if(aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }
        final View andromoContainer = aboutView.findViewById(R.id.about_andromo);
        if(andromoContainer != null) {
            andromoContainer.setVisibility(View.GONE);
        }
        final View andromoLogo = aboutView.findViewById(R.id.andromo_logo);
        if(andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        final View andromoBanner = aboutView.findViewById(R.id.andromo_banner);
        if(andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        final TextView customText = (TextView)aboutView.findViewById(R.id.custom_text);
        if(customText != null) {
            customText.setVisibility(View.GONE);
        }
        // The result is not used; the analytics notice is always hidden.
        Analytics.isEnabled();
        final View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
        if(analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        builder.setView(aboutView);
        // A null listener is enough here, because an AlertDialog button dismisses the dialog by
        // itself.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setIcon(R.drawable.ic_launcher_icon);
        return(builder.create());
    }

    private static String getAppVersionName(final Context context) {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException nameNotFoundException) {
            // Catch, but ignore.
        }
        // Returns the empty string when the lookup throws NameNotFoundException; otherwise it
        // returns the package's versionName as read.
        return(versionName);
    }
}
