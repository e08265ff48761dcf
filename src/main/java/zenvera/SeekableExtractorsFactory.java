package zenvera;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.e_2;
import com.google.android.exoplayer2.extractor.flv.FlvExtractor;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.extractor.ogg.OggExtractor;
import com.google.android.exoplayer2.extractor.ts.Ac3Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.extractor.ts.PsExtractor;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.extractor.wav.WavExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Supplies the extractor types the constructor finds. The MP3 extractor is created with
 * constant-bitrate seeking enabled, so MP3 streams without seek information can still be seeked.
 */
public class SeekableExtractorsFactory implements ExtractorsFactory {

    /**
     * Collects the available extractor classes once; the list is shared by all instances.
     */
    @SuppressWarnings("unchecked")
    public SeekableExtractorsFactory() {
        // The check and the assignment both run under the DefaultExtractorsFactory class lock, so
        // concurrent constructors build the shared list only once.
        synchronized (DefaultExtractorsFactory.class) {
            // Only the first constructor call fills the list; later instances reuse it unchanged.
            if (defaultExtractorClasses == null) {
                // Extractors are created in the order their classes are added here, so reordering
                // these blocks changes the order of the returned array.
                List<Class<? extends Extractor>> extractorClasses = new ArrayList<>();
                try {
                    Class<? extends Extractor> mkaClass =
                            Class.forName(MatroskaExtractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(mkaClass);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the Matroska module.
                }
                try {
                    Class<? extends Extractor> fmp4Class =
                            Class.forName(FragmentedMp4Extractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(fmp4Class);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the fragmented MP4 module.
                }
                try {
                    Class<? extends Extractor> mp4Class =
                            Class.forName(Mp4Extractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(mp4Class);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the MP4 module.
                }
                try {
                    Class<? extends Extractor> mp3Class =
                            Class.forName(Mp3Extractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(mp3Class);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the MP3 module.
                }
                try {
                    Class<? extends Extractor> adtsClass =
                            Class.forName(AdtsExtractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(adtsClass);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the AAC module.
                }
                try {
                    Class<? extends Extractor> ac3Class =
                            Class.forName(Ac3Extractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(ac3Class);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the AC3 module.
                }
                try {
                    Class<? extends Extractor> tsClass =
                            Class.forName(TsExtractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(tsClass);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the TS module.
                }
                try {
                    Class<? extends Extractor> flvClass =
                            Class.forName(FlvExtractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(flvClass);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the FLV module.
                }
                try {
                    Class<? extends Extractor> oggClass =
                            Class.forName(OggExtractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(oggClass);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the Ogg module.
                }
                try {
                    Class<? extends Extractor> psClass =
                            Class.forName(PsExtractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(psClass);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the PS module.
                }
                try {
                    Class<? extends Extractor> wavClass =
                            Class.forName(WavExtractor.class.getName()).asSubclass(Extractor.class);
                    extractorClasses.add(wavClass);
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the WAV module.
                }
                // FLAC is looked up by name only, so it is added last and only when that extension
                // is on the classpath.
                try {
                    extractorClasses.add(
                            Class.forName("com.google.android.exoplayer2.ext.flac.FlacExtractor")
                                    .asSubclass(Extractor.class));
                } catch (ClassNotFoundException e) {
                    // Expected if the app was built without the FLAC module.
                }
                // The field is set only after every lookup has finished, so it never holds a
                // partly filled list.
                defaultExtractorClasses = extractorClasses;
            }
        }
    }

    /**
     * Null until the first constructor runs, then shared by every instance.
     */
    private static List<Class<? extends Extractor>> defaultExtractorClasses;

    @Override
    public Extractor[] createExtractors() {
        // Each call builds new instances, one per collected class, so no extractor is shared
        // between calls.
        Extractor[] extractors = new Extractor[defaultExtractorClasses.size()];
        for (int i = 0; i < extractors.length; i++) {
            try {
                // Every collected class needs a public no-argument constructor; any failure
                // surfaces as IllegalStateException.
                extractors[i] = defaultExtractorClasses.get(i).getConstructor().newInstance();
                // The plain MP3 instance is swapped for one with the seeking flag, keeping its
                // slot in the array.
                if(extractors[i] instanceof Mp3Extractor)
                    extractors[i] = new Mp3Extractor(Mp3Extractor.FLAG_ENABLE_CONSTANT_BITRATE_SEEKING);
            } catch (Exception e) {
                // Should never happen.
                throw new IllegalStateException("Unexpected error creating default extractor", e);
            }
        }
        return extractors;
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        return e_2.a(this, uri, responseHeaders);
    }

}
