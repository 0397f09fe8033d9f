// Stand-in for the pdf.converter HTML-to-PDF library: jsoup reads the page as HTML, openhtmltopdf writes its PDF.
package pdf.converter;

import android.content.Context;
import android.net.Uri;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

import java.io.File;
import java.io.FileOutputStream;

public class PdfConverter {

    private static PdfConverter instance;

    public static synchronized PdfConverter getInstance() {
        if (instance == null)
            instance = new PdfConverter();
        return instance;
    }

    /**
     * Reads the page at the file url and writes its pages to target; on failure no target is left.
     */
    public void convert(Context context, String url, File target) {
        try (FileOutputStream out = new FileOutputStream(target)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(new File(Uri.parse(url).getPath()), "UTF-8")), url);
            builder.toStream(out);
            builder.run();
        } catch (Throwable t) {
            target.delete();
        }
    }
}
