/*
 * Image tools called from a web page: one resizes a photo to a target width with optional
 * mirroring and rotation, and two draw a base photo at a target width with text and, in one case,
 * picture overlays. Each entry point reads string parameters from the module context, turns
 * numbers into ints with inte (rounded up, 0 on bad input) and cleans strings with filter. It then
 * draws onto a white ARGB canvas, writes a JPEG at quality 100 and reports sizes in KB, dimensions
 * and a message through success. The two overlay methods put their result in the shared fields,
 * overwriting them on every call.
 */
package com.dorrobex.mobilePrint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class MobilePrint extends UZModule {

    /**
     * Context of the most recent call; each entry point sets it first and the overlay methods
     * answer through it.
     */
    public UZModuleContext uzContext_;
    /**
     * Result object of the most recent imgPrint or imgPrintLine call, replaced with a fresh object
     * at the start of each of those calls.
     */
    public JSONObject back = new JSONObject();

    public MobilePrint(UZWebView webView) {
        super(webView);
    }

    /**
     * Resizes oldimgurl to the given width, first mirroring or rotating it if asked, and writes
     * the JPEG to newimgurl. Its reply holds status, sizes, the applied flipping and angle, and a
     * step marker. Because obj is returned even after an exception, step shows how far the
     * transform got before the failure.
     */
    public void jsmethod_imgZoom(UZModuleContext uzContext) {
        JSONObject obj = new JSONObject();
        String msg = "";
        Bitmap newbitmap = null;
        try {
            uzContext_ = uzContext;
            obj.put("status", false);
            // 参数接收
            String oldimgurl = uzContext_.optString("oldimgurl");
            String newimgurl = uzContext_.optString("newimgurl");
            String flipping = uzContext_.optString("flipping"); // "sx 上下翻转 "zy"
                                                                // 左右翻转
                                                                // "all" 上下左右翻转
                                                                // " "不翻转
            String str = uzContext_.optString("angle"); // 角度String型 0 90 180 270
            // inte rounds up, so an angle of "89.5" becomes 90, and a missing angle becomes 0.
            int angle = inte(str);
            str = uzContext_.optString("width"); // 目标宽度String型
            int newimgwidth = inte(str);
            // 开始压缩
            obj.put("oldimgkb", new File(oldimgurl).length() / 1024);
            // 按比例压缩
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first decode reads only the image bounds into opts, which lets the sample size
            // be chosen before any pixels are loaded.
            opts.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(oldimgurl, opts);
            // Integer division: a 4000-wide source with width 1000 gives a sample size of 4, so
            // the decode is about 1000 wide. The decoder may round this to a power of two, so the
            // later matrix scale fixes the exact width. A width of 0 throws ArithmeticException,
            // which ends in the failure message.
            opts.inSampleSize = opts.outWidth / newimgwidth;
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(oldimgurl, opts);
            // If the file is missing or cannot be decoded, bitmap is null here, and the
            // NullPointerException is reported as a failure.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            obj.put("flipping", flipping);
            obj.put("angle", angle);
            obj.put("step", "11");
            // Any non-empty flipping value enters this block. A value other than sx, zy or all
            // still copies the image onto a white canvas without mirroring it.
            if (flipping.length() > 0 || angle > 0) {
                obj.put("step", "12");
                // r counts quarter turns. An odd count swaps the canvas sides, so a 1000×750 image
                // turned 90 degrees gets a 750×1000 canvas.
                int r = angle / 90;
                if (r % 2 == 0) {
                    newbitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } else {
                    newbitmap = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
                }
                Canvas mCanvas = new Canvas(newbitmap);
                mCanvas.drawColor(Color.WHITE);
                mCanvas.save();
                // xp and xz are x and y offsets that the mirror choice sets to h - w. They only
                // matter for the 90 and 270 degree translations below.
                int xp = 0;
                int xz = 0;
                if ("sx".equals(flipping)) {
                    // Mirroring is applied about the source centre before any rotation, so the
                    // image is flipped first and then turned.
                    mCanvas.scale(1, -1, w / 2, h / 2);// 上下翻转 1, -1
                    xz = h - w;
                } else if ("zy".equals(flipping)) {
                    mCanvas.scale(-1, 1, w / 2, h / 2);// 左右翻转 -1, 1
                    xp = h - w;
                } else if ("all".equals(flipping)) {
                    mCanvas.scale(-1, -1, w / 2, h / 2);// 上下左右翻转
                    xp = h - w;
                    xz = h - w;
                }
                obj.put("step", "13");
                if (angle > 0) {
                    obj.put("step", "14");
                    if (r % 2 == 0) {
                        // Even quarter turns, such as 180, keep the canvas size, so the image
                        // rotates about its own centre.
                        mCanvas.rotate(angle, w / 2, h / 2); // 顺时针旋转，指定旋转中心
                    } else {
                        if (angle == 90) {
                            // For 90 degrees the image is shifted by half the height–width
                            // difference, adjusted by the mirror offsets, and then rotated about
                            // the centre of the swapped canvas.
                            xp = (h - w) / 2 - xp;
                            xz = (h - w) / 2 + xz;
                            mCanvas.translate(xp, xz);
                        } else if (angle == 270) {
                            xp = -(h - w) / 2 - xp;
                            xz = (w - h) / 2 + xz;
                            mCanvas.translate(xp, xz);
                        }
                        mCanvas.rotate(angle, h / 2, w / 2); // 顺时针旋转，指定旋转中心
                    }
                }
                // An identity matrix: the transformed copy is drawn at full size, and scaling to
                // the target width happens in the next stage.
                Matrix mMatrix = new Matrix();
                mMatrix.postScale(1, 1);
                mCanvas.drawBitmap(bitmap, mMatrix, null);
                mCanvas.restore();
                bitmap = newbitmap;
                obj.put("step", "15");
            }

            // 按目标宽度缩放
            int newimgheight = inte(opts.outHeight * 1.0 / (opts.outWidth * 1.0 / newimgwidth));
            // The output height is the source height divided by the width ratio, rounded up. For
            // example 3000/(4000/1000) = 750, or 1001/(2000/1000) = 500.5, which becomes 501. Odd
            // quarter turns swap the two sides.
            if (angle / 90 % 2 == 0) {
                newbitmap = Bitmap.createBitmap(newimgwidth, newimgheight, Bitmap.Config.ARGB_8888);
            } else {
                newbitmap = Bitmap.createBitmap(newimgheight, newimgwidth, Bitmap.Config.ARGB_8888);
            }
            Canvas mCanvas = new Canvas(newbitmap);
            mCanvas.drawColor(Color.WHITE);
            mCanvas.save();
            Matrix mMatrix = new Matrix();
            // Both axes use the ratio of the target width to the decoded, unrotated width w. This
            // keeps the aspect ratio, and the same factor applies after a rotation.
            mMatrix.postScale((float) (newimgwidth * 1.0 / w),
                    (float) (newimgwidth * 1.0 / w));
            mCanvas.drawBitmap(bitmap, mMatrix, null);
            mCanvas.restore();
            File jpgFile = new File(newimgurl);
            // The stream is closed in finally, so a failed compress does not leave the file open.
            // The exception still reaches the outer catch.
            FileOutputStream outputStream = new FileOutputStream(jpgFile);
            try {
                newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            obj.put("newimgkb", jpgFile.length() / 1024);
            obj.put("status", true);
            obj.put("imgurl", newimgurl);
            obj.put("imgwidth", newimgwidth);
            obj.put("imgheight", newimgheight);
            msg = "成功";
        } catch (Exception e) {
            // The message keeps the exception text after the failure prefix, so the caller can see
            // the cause.
            msg = "失败," + e.toString();
            e.printStackTrace();
        }
        try {
            obj.put("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Answers on the context passed in, not on the shared field.
        uzContext.success(obj, false);
    }

    /**
     * Draws oldimgurl scaled to newimgwidth, then fontnum text items and imgnum picture overlays
     * on top, saves the JPEG and asks the media scanner to index it. Keys are numbered from 0,
     * such as font0x and img0url.
     */
    public void jsmethod_imgPrint(UZModuleContext uzContext) {
        String msg = "";
        Bitmap newbitmap = null;
        try {
            uzContext_ = uzContext;
            // Reset so that keys from an earlier call do not leak into this reply.
            back = new JSONObject();
            back.put("status", false);
            // 参数接收
            String s1 = uzContext_.optString("fontnum");
            int fontnum = inte(s1);
            s1 = uzContext_.optString("imgnum");
            int imgnum = inte(s1);
            s1 = uzContext_.optString("newimgwidth");
            int newimgwidth = inte(s1);
            String oldimgurl = filter(uzContext_.optString("oldimgurl"));
            String newimgurl = filter(uzContext_.optString("newimgurl"));
            // 开始压缩
            File file = new File(oldimgurl);
            // A missing source file is not an exception: status stays false and msg is just the
            // not-found note, with no failure prefix.
            if (!file.exists()) {
                msg += ",oldimgurl不存在";
            } else {
                back.put("oldimgkb", file.length() / 1024);
                // 按比例压缩
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeFile(oldimgurl, opts);
                int oldimgwidth = opts.outWidth;
                int oldimgheight = opts.outHeight;
                opts.inSampleSize = opts.outWidth / newimgwidth;
                // The height is worked out from the original bounds, as in imgZoom. For example
                // 4000×3000 at width 1000 gives 750, rounded up when fractional.
                int newimgheight = inte(oldimgheight * 1.0 / (oldimgwidth * 1.0 / newimgwidth));
                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(oldimgurl, opts);
                newbitmap = Bitmap.createBitmap(newimgwidth, newimgheight, Bitmap.Config.ARGB_8888);
                Canvas mCanvas = new Canvas(newbitmap);
                mCanvas.drawColor(Color.WHITE);
                mCanvas.save();
                Matrix mMatrix = new Matrix();
                // The scale is based on the decoded width after sampling, so the drawn image fills
                // exactly newimgwidth.
                float xrate = (float) (newimgwidth * 1.0 / opts.outWidth);
                mMatrix.postScale(xrate, xrate);
                mCanvas.drawBitmap(bitmap, mMatrix, null);
                // 画字
                int xz = 0, yz = 0, ssize = 0;
                String str1, str2 = "", str3 = "";
                // Text items are drawn before pictures, so a picture overlay covers any text under
                // it.
                for (int i = 0; i < fontnum; i++) {
                    s1 = uzContext_.optString("font" + i + "x");
                    xz = inte(s1);
                    s1 = uzContext_.optString("font" + i + "y");
                    yz = inte(s1);
                    s1 = uzContext_.optString("font" + i + "size");
                    ssize = inte(s1);
                    str1 = filter(uzContext_.optString("font" + i + "words"));
                    str2 = filter(uzContext_.optString("font" + i + "style"));
                    str3 = filter(uzContext_.optString("font" + i + "color"));
                    Paint txpaint = new Paint();
                    txpaint.setTextSize(ssize);
                    // parseColor accepts forms such as #RRGGBB. An empty or bad colour throws
                    // outside the inner try, which aborts the whole call with a failure.
                    txpaint.setColor(Color.parseColor(str3));
                    // The style string is passed as OpenType font feature settings, not as a bold
                    // or italic flag.
                    txpaint.setFontFeatureSettings(str2);
                    // For drawText the y value is the text baseline, not its top edge.
                    mCanvas.drawText(str1, xz, yz, txpaint);
                }
                // A missing overlay file or an overlay error only appends a note to msg. The
                // remaining overlays and the save still go ahead.
                for (int i = 0; i < imgnum; i++) {
                    s1 = uzContext_.optString("img" + i + "x");
                    xz = inte(s1);
                    s1 = uzContext_.optString("img" + i + "y");
                    yz = inte(s1);
                    s1 = uzContext_.optString("img" + i + "width");
                    int imgwidth = inte(s1);
                    s1 = uzContext_.optString("img" + i + "height");
                    int imgheight = inte(s1);
                    str1 = filter(uzContext_.optString("img" + i + "url"));
                    File fileimg = new File(str1);
                    if (!fileimg.exists()) {
                        msg += ",img" + i + "url不存在";
                    } else {
                        try {
                            BitmapFactory.Options opts1 = new BitmapFactory.Options();
                            opts1.inJustDecodeBounds = true;
                            Bitmap bitmapimg = BitmapFactory.decodeFile(str1, opts1);
                            // An imgwidth of 0 makes this division throw, which is caught here as
                            // an err note for this overlay.
                            opts1.inSampleSize = opts1.outWidth / imgwidth;
                            opts1.inJustDecodeBounds = false;
                            bitmapimg = BitmapFactory.decodeFile(str1, opts1);

                            // The overlay is scaled to imgwidth with its aspect ratio kept, then
                            // placed on a white imgwidth×imgheight tile. Taller content is cropped
                            // and shorter content leaves white space.
                            Bitmap newbitmap3 = Bitmap.createBitmap(imgwidth, imgheight,
                                    Bitmap.Config.ARGB_8888);
                            Canvas mCanvas3 = new Canvas(newbitmap3);
                            mCanvas3.drawColor(Color.WHITE);
                            mCanvas3.save();
                            Matrix mMatrix3 = new Matrix();
                            float xrate3 = (float) (imgwidth * 1.0 / bitmapimg.getWidth());
                            mMatrix3.postScale(xrate3, xrate3);
                            mCanvas3.drawBitmap(bitmapimg, mMatrix3, null);
                            mCanvas3.restore();
                            // The tile's top-left corner goes at (x, y) on the base image.
                            mCanvas.drawBitmap(newbitmap3, xz, yz, null);
                        } catch (Exception e) {
                            msg += ",err=" + e.toString();
                        }
                    }
                }
                mCanvas.restore();
                // 文件保存
                File jpgFile = new File(newimgurl);
                FileOutputStream outputStream = new FileOutputStream(jpgFile);
                try {
                    newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
                back.put("newimgkb", jpgFile.length() / 1024);
                back.put("status", true);
                back.put("imgurl", newimgurl);
                back.put("imgwidth", newbitmap.getWidth());
                back.put("imgheight", newbitmap.getHeight());
                // On success the accumulated notes follow the success word, for example a missing
                // overlay note.
                msg = "成功" + msg;
                // Registering the file makes it visible to gallery apps. The scan runs
                // asynchronously, with no callback.
                MediaScannerConnection.scanFile(uzContext_.getContext(),
                        new String[]{newimgurl}, null, null);
            }
        } catch (Exception e) {
            // The failure message keeps any notes gathered before the exception, followed by the
            // exception text.
            msg = "失败" + msg + "," + e.toString();
        }
        try {
            back.put("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        uzContext_.success(back, false);
    }

    /**
     * Like imgPrint but with text only. One fontstyle applies to every line, and per-line keys are
     * suffixed with the index, such as fontsize0, fontwords0, fontcolor0, seatx0 and seaty0.
     */
    public void jsmethod_imgPrintLine(UZModuleContext uzContext) {
        String msg = "";
        Bitmap newbitmap = null;
        try {
            uzContext_ = uzContext;
            back = new JSONObject();
            back.put("status", false);
            String s1 = uzContext_.optString("newimgwidth");
            int newimgwidth = inte(s1);
            String oldimgurl = filter(uzContext_.optString("oldimgurl"));
            String newimgurl = filter(uzContext_.optString("newimgurl"));
            // 开始压缩
            File file = new File(oldimgurl);
            if (!file.exists()) {
                msg += ",oldimgurl不存在";
            } else {
                back.put("oldimgkb", file.length() / 1024);
                // 按比例压缩
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeFile(oldimgurl, opts);
                int oldimgwidth = opts.outWidth;
                int oldimgheight = opts.outHeight;
                opts.inSampleSize = opts.outWidth / newimgwidth;
                int newimgheight = inte(oldimgheight * 1.0 / (oldimgwidth * 1.0 / newimgwidth));
                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(oldimgurl, opts);
                newbitmap = Bitmap.createBitmap(newimgwidth, newimgheight, Bitmap.Config.ARGB_8888);
                Canvas mCanvas = new Canvas(newbitmap);
                mCanvas.drawColor(Color.WHITE);
                mCanvas.save();
                Matrix mMatrix = new Matrix();
                float xrate = (float) (newimgwidth * 1.0 / opts.outWidth);
                mMatrix.postScale(xrate, xrate);
                mCanvas.drawBitmap(bitmap, mMatrix, null);
                // 添加文字
                int xz, yz, ssize, fontnum;
                String stylecolor;
                s1 = uzContext_.optString("fontnum");
                fontnum = inte(s1);

                String str2 = filter(uzContext_.optString("fontstyle"));
                // A fontnum of 0, or one missing or non-numeric, draws no text and saves the
                // scaled image alone.
                for (int i = 0; i < fontnum; i++) {
                    s1 = uzContext_.optString("fontsize" + i);
                    ssize = inte(s1);//大小
                    String str1 = filter(uzContext_.optString("fontwords"+ i));//文本
                    stylecolor =  filter(uzContext_.optString("fontcolor" + i));
                    s1 = uzContext_.optString("seatx" + i);//左边
                    xz = inte(s1);
                    s1 = uzContext_.optString("seaty" + i);//顶部
                    yz = inte(s1);
                    Paint txpaint = new Paint();
                    txpaint.setTextSize(ssize);
                    // An invalid colour throws here and fails the whole call, and no file is
                    // written.
                    txpaint.setColor(Color.parseColor(stylecolor));
                    txpaint.setFontFeatureSettings(str2);
                    mCanvas.drawText(str1, xz, yz, txpaint);
                }
                mCanvas.restore();
                // 文件保存
                File jpgFile = new File(newimgurl);
                FileOutputStream outputStream = new FileOutputStream(jpgFile);
                try {
                    newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
                back.put("newimgkb", jpgFile.length() / 1024);
                back.put("status", true);
                back.put("imgurl", newimgurl);
                back.put("imgwidth", newbitmap.getWidth());
                back.put("imgheight", newbitmap.getHeight());
                // Notes from this method arise only on paths that end without success, so the
                // success message carries none.
                msg = "成功";
                MediaScannerConnection.scanFile(uzContext_.getContext(),
                        new String[]{newimgurl}, null, null);
            }
        } catch (Exception e) {
            msg = "失败" + msg + "," + e.toString();
        }
        try {
            back.put("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        uzContext_.success(back, false);
    }

    /**
     * Converts any value to an int by trimming its text, parsing it as a double and formatting it
     * with no decimals, rounding away from zero ("2.1" gives 3, "-2.1" gives -3). Null, blank,
     * non-numeric or out-of-range input returns 0.
     */
    public static Integer inte(Object o) {
        Integer i = 0;
        try {
            DecimalFormat df = new DecimalFormat("0");// 格式化
            df.setMaximumFractionDigits(0);
            df.setGroupingSize(0);
            df.setRoundingMode(RoundingMode.UP);
            String s = df.format(Double.valueOf(filter(o)));
            i = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Null becomes the empty string; anything else becomes its trimmed toString.
     */
    public static String filter(Object o) {
        if (o == null) return "";
        return o.toString().trim();
    }

    /**
     * Converts a base-16 string to base 10, for example "ff" to "255" or "-1a" to "-26". Invalid
     * or null input returns "0".
     */
    public static String str16to10(String hex) {
        String s = "0";
        try {
            BigInteger bi = new BigInteger(hex, 16);
            s = bi.toString(10);
        } catch (Exception e) {
        }
        return s;
    }
}
