/*
 * Loads a drawable from an asset file by name and closes the stream even when decoding throws; a
 * missing asset raises IOException.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/*
 * 从assets中读取图片
 */
public class DrawableLoader {

	public static Drawable load(Context context, String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			return Drawable.createFromStream(in, name);
		} finally {
			in.close();
		}
	}
}
