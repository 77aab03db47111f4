/*
 * Starts the QR send screen through a Host and checks the image it shows. When a contact card is
 * stored in the user profile, the image is decoded with ZXing and must give back exactly the
 * stored card text. When no card is stored, the image has no drawable. show() launches the
 * activity and code() finds the image in the window's view tree. Both tests initialise the app
 * data first, because the screen reads the card from it.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** My contact card shown as a QR code for another device to scan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRSendActivityTest {
    /**
     * JUnit applies this rule around every test method in the class.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Depth-first search that returns the first ImageView whose parent is a RelativeLayout, or
     * null when the tree holds none. An ImageView under any other kind of parent is passed over.
     */
    private static ImageView code(View view) {
        if (view instanceof ImageView && view.getParent() instanceof RelativeLayout) {
            return (ImageView) view;
        }
        // The loop condition also guards the cast: a view that is not a ViewGroup ends the loop
        // before getChildCount is reached.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = code(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ImageView show() {
        Host host = new Host(null);
        host.start(new Intent(host.context(), QRSendActivity.class));
        return code(host.top().getWindow().getDecorView());
    }

    @Test
    public void myCardIsShownAsACodeThatReadsBackAsTheCard() throws Exception {
        assertTrue(App.data().init());
        String card = "MECARD:N:Lee,Ann;EMAIL:ann.lee@example.com;ORG:Heart Data Lab;TEL:;TITLE:;URL:;NOTE:;;";
        App.data().getUserProfile().AddMyContactInfo(card);

        // The bitmap's ARGB pixels are copied row by row, with the stride equal to the width. The
        // luminance source built from them is then binarized and read by the QR reader.
        Bitmap bitmap = ((BitmapDrawable) show().getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals(card, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void withoutMyCardNoCodeIsShown() {
        assertTrue(App.data().init());
        assertNull(show().getDrawable());
    }
}
