/*
 * Opens a chooser of apps that can send email, with the recipient, subject and body filled in.
 */
package com.velrevel.utils.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class EmailUtils
{

    public static void sendEmail(Activity activity, String title, String body, String toAddress,
                                 CharSequence chooserTitle)
    {
        // ACTION_SENDTO with a mailto URI limits the chooser to email handlers.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", toAddress,
                null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        Intent mailer = Intent.createChooser(emailIntent, chooserTitle);
        activity.startActivity(mailer);
    }

}
