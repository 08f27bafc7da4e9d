/*
 * Stand-in for the phone's print service, which Robolectric lacks: a shadow of PrintManager that
 * takes a print job the way the spooler would, lays the document out and has it written, and
 * keeps each job's name and bytes. robolectric.properties installs it for the tests and the start.
 */
package standin;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class PrintSpooler {
    /** The jobs printed so far: their names and the bytes the app wrote. */
    public static final List<String> NAMES = new ArrayList<>();
    public static final List<byte[]> DOCUMENTS = new ArrayList<>();

    @Resetter
    public static void reset() { NAMES.clear(); DOCUMENTS.clear(); }

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        try {
            File spool = File.createTempFile("print", ".pdf");
            // Always lays out on A4 and ignores the given attributes, which Android's print dialog
            // would use only as its starting choices.
            PrintAttributes page = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
            adapter.onStart();
            adapter.onLayout(null, page, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { }
            }, null);
            try (ParcelFileDescriptor out = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_READ_WRITE)) {
                adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { }
                });
            }
            adapter.onFinish();
            NAMES.add(name);
            // The file is read as soon as onWrite returns, whereas Android waits for the write
            // callback to report that writing is finished.
            DOCUMENTS.add(Files.readAllBytes(spool.toPath()));
            spool.delete();
        } catch (Exception failed) {
            throw new IllegalStateException(failed);
        }
        return null;
    }
}
