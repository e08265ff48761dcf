/*
 * Downloads the promo XML on a new thread and parses it with DialogXmlParser. It builds a
 * HomePromo unless the title is missing or the named package is installed. The outcome, a promo or
 * null, is posted to the main looper, so Callback.onLoaded runs on the main thread even after
 * failures.
 */
package com.alrirel.premium.addialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Fetches dialog.xml from a remote server on a background thread and posts the parsed result
 * back to the main thread via callback.
 */
public class HomePromoLoader {

    // The system property "promo.xml.url" points it elsewhere (e.g. a local test server).
    public static final String DIALOG_XML_URL = System.getProperty("promo.xml.url",
            "https://promo-host.example/homeadsystem/dialog/dialog.xml");

    /**
     * Immutable snapshot of the attributes the promo needs. iconUrl comes from the "bicon"
     * attribute, and any field but title may be null.
     */
    public static class HomePromo {
        public final String title;
        public final String text;
        public final String iconUrl;
        public final String link;
        public final String packageName;

        HomePromo(String title, String text, String iconUrl, String link, String packageName) {
            this.title = title;
            this.text = text;
            this.iconUrl = iconUrl;
            this.link = link;
            this.packageName = packageName;
        }
    }

    public interface Callback {
        void onLoaded(HomePromo promo);
    }

    /**
     * A null name counts as not installed. Otherwise a NameNotFoundException from the lookup is
     * the not-installed case.
     */
    private static boolean isPackageInstalled(String packageName, Context context) {
        if (packageName == null) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fire-and-forget load. Delivers result on the main thread. If the title is missing, the
     * package is already installed, or the fetch fails, callback receives null.
     */
    public static void load(Context appContext, Callback callback) {
        // Created on the calling thread but bound to the main looper, so posting works whichever
        // thread calls load.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HomePromo promo = null;
            try {
                // Relaxes StrictMode for this worker thread only, where the network read happens.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);

                DialogXmlParser parser = new DialogXmlParser();
                URL url = new URL(DIALOG_XML_URL);
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // Remote XML must not pull in external entities
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                xr.setContentHandler(parser);
                // Blocks until the whole document is read. Any I/O or parse error jumps to the
                // catch block and leaves promo null.
                xr.parse(new InputSource(url.openStream()));

                Log.d("HomePromoLoader", "parsed title=" + parser.getTitle() + " package=" + parser.getPackagename() + " link=" + parser.getLink());
                // Title is checked first, so a document without a title never triggers the package
                // lookup.
                if (parser.getTitle() == null) {
                    Log.d("HomePromoLoader", "no promo: title is null (empty/invalid XML)");
                } else if (isPackageInstalled(parser.getPackagename(), appContext)) {
                    Log.d("HomePromoLoader", "no promo: package already installed - " + parser.getPackagename());
                } else {
                    promo = new HomePromo(parser.getTitle(), parser.getText(),
                            parser.getBIcon(), parser.getLink(), parser.getPackagename());
                }
            } catch (Exception e) {
                Log.w("HomePromoLoader", "no promo: fetch/parse failed - " + e, e);
            }
            // Copied into a final local because the lambda cannot capture promo, which is
            // reassigned.
            final HomePromo result = promo;
            mainHandler.post(() -> callback.onLoaded(result));
        }).start();
    }
}
