/*
 * Encodes one Bitmap to a JPEG file at quality 50 on a worker thread, then recycles the bitmap. It
 * counts down a shared CountDownLatch so a coordinating thread can wait for a batch of encodes.
 * Every path through run, including a null or already recycled bitmap and a failed write, counts
 * the latch down exactly once.
 */
package com.jalvetec.framework.utils.executors;

import android.graphics.Bitmap;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class BitmapEncodeRunnable implements Runnable {

    private Bitmap mBitmap;

    private CountDownLatch mDownLatch;

    private String mOutPath;

    /**
     * The latch may be null, in which case no completion is signalled.
     */
    public BitmapEncodeRunnable(Bitmap bitmap, CountDownLatch downLatch, String outPath) {
        mBitmap = bitmap;
        mDownLatch = downLatch;
        this.mOutPath = outPath;
    }

    @Override
    public void run() {
        if (mBitmap == null || mBitmap.isRecycled()) {
            markEncodeEnd();
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mOutPath);

            mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            // The bitmap is recycled as soon as it is written. Nulling the field tells the finally
            // block the cleanup is already done.
            mBitmap.recycle();
            mBitmap = null;
            System.gc();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Covers the paths where compression did not finish, so the bitmap is still released
            // when an exception is thrown.
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
                System.gc();
            }
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Placed in finally so waiters are released even when the file could not be opened or
            // compress threw.
            markEncodeEnd();
        }
    }

    private void markEncodeEnd() {
        if (mDownLatch != null) {
            mDownLatch.countDown();
        }
    }
}
