/*
 * Only the Context constructor exists here, unlike Parse's widget, which can also be inflated from
 * XML.
 */
package com.parse;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Stand-in for Parse's UI widget ParseImageView, which no registry serves: an ImageView that
 * downloads its ParseFile through the SDK and shows the picture.
 */
public class ParseImageView extends ImageView {
    private ParseFile mFile;

    public ParseImageView(Context context) {
        super(context);
    }

    public void setParseFile(ParseFile file) {
        mFile = file;
    }

    public void loadInBackground(final GetDataCallback callback) {
        mFile.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                if (data != null) {
                    setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                }
                callback.done(data, e);
            }
        });
    }
}
