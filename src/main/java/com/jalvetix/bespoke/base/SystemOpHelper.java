package com.jalvetix.bespoke.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class SystemOpHelper {

    public static void viewImage(Context c, File imagePath) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(imagePath), "image/*");
        // This throws ActivityNotFoundException when no installed app can view images.
        c.startActivity(i);
    }
}
