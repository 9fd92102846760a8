/*
 * Tests the module's three drawing methods and its static helpers under Robolectric, calling each
 * jsmethod_ by reflection with a JSON string and reading back the JSON it handed to success. Input
 * files go into a per-test temporary folder. quarters makes a four-colour JPEG whose known layout
 * shows where each quarter lands after scaling, turning and flipping. near, assertColor and
 * hasColor compare decoded pixels with a tolerance, because JPEG output is lossy.
 */
package com.dorrobex.mobilePrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class MobilePrintTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards; newFile fails if the name already
     * exists, so quarters can run only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Calls jsmethod_NAME as the host does and gives back the JSON handed to success. */
    private JSONObject call(String method, String params) throws Exception {
        UZWebView webView = new UZWebView(RuntimeEnvironment.getApplication());
        // The parameter strings use single quotes and unquoted keys, which org.json's lenient
        // parser accepts.
        UZModuleContext context = new UZModuleContext(new JSONObject(params), webView);
        MobilePrint.class.getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(new MobilePrint(webView), context);
        // null if the module never called success.
        return context.getResult();
    }

    /** A 400x200 JPEG in four quarters: red, green over blue, black. */
    private String quarters() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // Traced through the loop: i=0 fills 0,0 to 200,100 red; i=1 fills 200,0 to 400,100
            // green; i=2 fills 0,100 to 200,200 blue; i=3 fills 200,100 to 400,200 black.
            canvas.drawRect(i % 2 * 200, i / 2 * 100, i % 2 * 200 + 200, i / 2 * 100 + 100, paint);
        }
        File file = folder.newFile("in.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    private static boolean near(int expected, int actual) {
        // Every channel must differ by less than 40 and alpha is ignored, so a decoded 0xE81010
        // still counts as red (differences 23, 16, 16).
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    private static void assertColor(int expected, Bitmap bitmap, int x, int y) {
        int actual = bitmap.getPixel(x, y);
        assertTrue(Integer.toHexString(actual) + " at " + x + "," + y, near(expected, actual));
    }

    /** Whether a pixel of the colour lies in the rectangle, as drawn text leaves. */
    private static boolean hasColor(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        // right and bottom are exclusive, and the scan stops at the first matching pixel, so one
        // anti-aliased glyph pixel is enough.
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (near(color, bitmap.getPixel(x, y))) return true;
            }
        }
        return false;
    }

    @Test
    public void imgZoomScalesAndTurnsClockwise() throws Exception {
        String out = folder.getRoot() + "/out.jpg";
        // Width 200 halves the 400x200 image to 200x100, and a clockwise quarter turn makes it
        // 100x200. Red at the top left moves to x 50 to 100, y 0 to 100, and blue at the bottom
        // left moves to x 0 to 50 at the top.
        JSONObject back = call("imgZoom", "{oldimgurl:'" + quarters() + "',newimgurl:'" + out
                + "',width:'200',angle:'90',flipping:''}");
        assertTrue(back.toString(), back.getBoolean("status"));
        assertEquals("成功", back.getString("msg"));
        Bitmap bitmap = BitmapFactory.decodeFile(out);
        assertEquals(100, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        assertColor(Color.RED, bitmap, 75, 50);
        assertColor(Color.BLUE, bitmap, 25, 50);
    }

    @Test
    public void imgZoomFlipsAllAtQuarterTurn() throws Exception {
        String out = folder.getRoot() + "/out.jpg";
        // The expected colours are the plain quarter turn's layout mirrored on both axes: red
        // moves from the top right to the bottom left.
        call("imgZoom", "{oldimgurl:'" + quarters() + "',newimgurl:'" + out
                + "',width:'200',angle:'90',flipping:'all'}");
        Bitmap bitmap = BitmapFactory.decodeFile(out);
        assertColor(Color.GREEN, bitmap, 25, 50);
        assertColor(Color.BLACK, bitmap, 75, 50);
        assertColor(Color.RED, bitmap, 25, 150);
        assertColor(Color.BLUE, bitmap, 75, 150);
    }

    @Test
    public void imgZoomWithoutWidthFails() throws Exception {
        // An empty width is expected to give status false and a message starting with the failure
        // word.
        JSONObject back = call("imgZoom", "{oldimgurl:'" + quarters() + "',newimgurl:'"
                + folder.getRoot() + "/out.jpg',width:'',angle:'0',flipping:''}");
        assertFalse(back.getBoolean("status"));
        assertTrue(back.getString("msg"), back.getString("msg").startsWith("失败"));
    }

    @Test
    public void imgPrintDrawsTextsAndPicturesAndScans() throws Exception {
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.YELLOW);
        File logoFile = folder.newFile("logo.png");
        try (FileOutputStream outLogo = new FileOutputStream(logoFile)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, outLogo);
        }
        String out = folder.getRoot() + "/print.jpg";
        // newimgwidth 200 scales the picture to 200x100. img1url names a file never created, and
        // the call is still expected to succeed, with a message naming img1url as missing.
        JSONObject back = call("imgPrint", "{oldimgurl:'" + quarters() + "',newimgurl:'" + out
                + "',newimgwidth:'200',fontnum:'2',"
                + "font0x:'5',font0y:'40',font0size:'30',font0words:'AB',font0style:'',font0color:'#FFFFFF',"
                + "font1x:'105',font1y:'90',font1size:'30',font1words:'CD',font1style:'',font1color:'#FF00FF',"
                + "imgnum:'2',img0x:'10',img0y:'60',img0width:'40',img0height:'40',img0url:'" + logoFile + "',"
                + "img1x:'0',img1y:'0',img1width:'10',img1height:'10',img1url:'" + folder.getRoot() + "/none.png'}");
        assertTrue(back.toString(), back.getBoolean("status"));
        assertEquals("成功,img1url不存在", back.getString("msg"));
        Bitmap bitmap = BitmapFactory.decodeFile(out);
        assertEquals(200, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // The 40x40 logo placed at 10,60 covers x 10 to 50 and y 60 to 100, so 30,80 lies inside
        // it.
        assertColor(Color.YELLOW, bitmap, 30, 80);
        // Each search box spans the area above and around its text's given point. White is looked
        // for over the red quarter, and magenta mostly over the black one.
        assertTrue(hasColor(bitmap, Color.WHITE, 5, 10, 95, 45));
        assertTrue(hasColor(bitmap, Color.MAGENTA, 105, 60, 195, 95));
        // Robolectric's shadow records each path handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out));
    }

    @Test
    public void imgPrintWithoutOldImageFails() throws Exception {
        // The old image path points at a file that was never created, and the message is expected
        // to start with a comma.
        JSONObject back = call("imgPrint", "{oldimgurl:'" + folder.getRoot() + "/none.jpg',newimgurl:'"
                + folder.getRoot() + "/print.jpg',newimgwidth:'200',fontnum:'0',imgnum:'0'}");
        assertFalse(back.getBoolean("status"));
        assertEquals(",oldimgurl不存在", back.getString("msg"));
    }

    @Test
    public void imgPrintLineDrawsEachLine() throws Exception {
        String out = folder.getRoot() + "/line.jpg";
        // imgPrintLine takes the index as a key suffix (fontsize0, seatx0) and one shared
        // fontstyle. The positions match the imgPrint test, so the same search boxes apply.
        JSONObject back = call("imgPrintLine", "{oldimgurl:'" + quarters() + "',newimgurl:'" + out
                + "',newimgwidth:'200',fontnum:'2',fontstyle:'',"
                + "fontsize0:'30',fontwords0:'AB',fontcolor0:'#FFFFFF',seatx0:'5',seaty0:'40',"
                + "fontsize1:'30',fontwords1:'CD',fontcolor1:'#FF00FF',seatx1:'105',seaty1:'90'}");
        assertTrue(back.toString(), back.getBoolean("status"));
        Bitmap bitmap = BitmapFactory.decodeFile(out);
        assertTrue(hasColor(bitmap, Color.WHITE, 5, 10, 95, 45));
        assertTrue(hasColor(bitmap, Color.MAGENTA, 105, 60, 195, 95));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out));
    }

    @Test
    public void helpers() {
        // Expected: inte rounds "2.1" up to 3 and turns a non-number into 0, filter maps null to
        // "", and str16to10 reads "ff" as 255 and gives "0" for non-hex input.
        assertEquals(Integer.valueOf(3), MobilePrint.inte("2.1"));
        assertEquals(Integer.valueOf(0), MobilePrint.inte("abc"));
        assertEquals("", MobilePrint.filter(null));
        assertEquals("255", MobilePrint.str16to10("ff"));
        assertEquals("0", MobilePrint.str16to10("zz"));
    }
}
