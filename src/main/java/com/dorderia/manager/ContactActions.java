/*
 * Turns a raw contact value into a URI through ContactLinks, then opens the dialer for "phone", an
 * email compose screen for "email", or a browsable view for "website". Validation failures throw
 * before any intent is built.
 */
package com.dorderia.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

final class ContactActions {
    static void open(Activity context, String type, String value) {
        String uri = ContactLinks.uri(type, value);
        Intent intent = new Intent(type.equals("phone") ? Intent.ACTION_DIAL
                : type.equals("email") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW,
                Uri.parse(uri));
        if (type.equals("website"))
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }
}
