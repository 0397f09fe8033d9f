// Stand-in for the pdf.converter HTML-to-PDF library: renders the page in a WebView and prints it with Android's PdfDocument.
package pdf.converter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PdfConverter {

    // US Letter at 72 points per inch
    private static final int PAGE_WIDTH = 612, PAGE_HEIGHT = 792;

    private static PdfConverter instance;

    public static synchronized PdfConverter getInstance() {
        if (instance == null)
            instance = new PdfConverter();
        return instance;
    }

    /**
     * Loads the url and writes its pages to target. Off the main thread it returns once the file
     * is written (or after a minute).
     */
    public void convert(final Context context, final String url, final File target) {
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView view = new WebView(context);
                view.getSettings().setAllowFileAccess(true);
                view.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView page, String loaded) {
                        write(page, target);
                        done.countDown();
                    }
                });
                view.loadUrl(url);
            }
        });
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                done.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static void write(WebView view, File target) {
        view.measure(View.MeasureSpec.makeMeasureSpec(PAGE_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.max(view.getMeasuredHeight(), 1);
        view.layout(0, 0, PAGE_WIDTH, height);

        PdfDocument document = new PdfDocument();
        for (int top = 0, number = 1; top < height; top += PAGE_HEIGHT, number++) {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, number).create());
            Canvas canvas = page.getCanvas();
            canvas.translate(0, -top);
            view.draw(canvas);
            document.finishPage(page);
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            document.writeTo(out);
        } catch (Throwable ignored) {
            target.delete();
        }
        document.close();
    }
}
