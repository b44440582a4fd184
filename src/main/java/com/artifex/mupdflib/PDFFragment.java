/*
 * Displays a pdf inside a fragment. onCreateView picks the reader class and wires the page
 * controls, then loadPdf either opens the cached file at once or downloads it on a background
 * thread and opens it back on the main thread. The cache file name joins the pdf id with a hash of
 * its link. download writes to a .part file and renames it only when complete, so a file under the
 * final name exists only after a finished download. open hands the file to MuPDFCore and shows
 * page 0, and showPage keeps the page label in step with the reader.
 */
package com.artifex.mupdflib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnemex.components.DialogGoToPage;
import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the pdf. Its file is downloaded once into the cache folder and kept for a week
 * (StartFragment.checkFilePdf deletes it when that is over).
 */
public class PDFFragment extends Fragment {

    /**
     * 604800 seconds, added to CommonFunctions.getTimestamp() to give the expiry stored for the
     * file.
     */
    private static final long CACHE_SECONDS = 7 * 24 * 3600;

    /**
     * Must be set before onCreateView, since loadPdf reads its id and link from there.
     */
    public Pdf pdf;
    public Event event;
    /** Page arrows, page number and go-to-page button; without them the pages turn by swiping. */
    public boolean showFabAndArrow;
    /** Shown while the file downloads. */
    public RelativeLayout progressBar;

    MuPDFReaderViewCommon reader;
    TextView pageNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pdf_fragment, container, false);
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_PDF);
        // showFabAndArrow must be set before the view is created, because the reader class is
        // chosen only once, here.
        reader = showFabAndArrow ? new MuPDFReaderViewWithoutSwipe(getActivity()) : new MuPDFReaderViewCommon(getActivity());
        ((ViewGroup) v.findViewById(R.id.reader_place)).addView(reader);
        pageNumber = (TextView) v.findViewById(R.id.page_number);
        View previous = v.findViewById(R.id.previous_page);
        View next = v.findViewById(R.id.next_page);
        View fab = v.findViewById(R.id.fab_go_to_page);
        if (showFabAndArrow) {
            // The arrows pass the neighbouring index as is, even past either end; showPage only
            // acts once an adapter is set.
            previous.setOnClickListener(b -> showPage(reader.getDisplayedViewIndex() - 1));
            next.setOnClickListener(b -> showPage(reader.getDisplayedViewIndex() + 1));
            fab.setOnClickListener(b -> new DialogGoToPage(getActivity()) {
                @Override
                public void onTextEntered(String page) {
                    try {
                        // The dialog takes 1-based numbers, so entering " 3 " shows index 2; text
                        // that is not a number is only logged.
                        showPage(Integer.parseInt(page.trim()) - 1);
                    } catch (NumberFormatException e) {
                        PLog.d("pagina non valida: " + page);
                    }
                }
            }.show());
        } else {
            // Without controls the page label is hidden too, so the text that showPage writes goes
            // unseen.
            previous.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            pageNumber.setVisibility(View.GONE);
        }
        loadPdf();
        return v;
    }

    /** Shows page i (0-based), kept within the document. */
    void showPage(int i) {
        // There is no adapter until open succeeds, so before that the arrows and the dialog do
        // nothing.
        if (reader.getAdapter() != null) {
            reader.setDisplayedViewIndex(i);
            // The index is read back from the reader after setting it, so the label shows the page
            // the reader actually took. For example, "3 / 10".
            pageNumber.setText((reader.getDisplayedViewIndex() + 1) + " / " + reader.getAdapter().getCount());
        }
    }

    void loadPdf() {
        // A new link for the same pdf (slides updated) makes a new file.
        final String name = "pdf_" + pdf.getPdfId() + "_" + Integer.toHexString(String.valueOf(pdf.getLinkPdf()).hashCode()) + ".pdf";
        final File file = new File(getActivity().getCacheDir(), name);
        // A file under this name is always complete, because download renames it into place only
        // at the end.
        if (file.exists()) {
            open(file);
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The application context and a main-thread Handler are captured now, since the fragment
        // may be detached by the time the download ends.
        final Context app = getActivity().getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        final String link = pdf.getLinkPdf();
        // The network runs off the main thread, and the result is posted back so the views are
        // touched only on the main thread.
        new Thread(() -> {
            final boolean ok = download(link, file);
            main.post(() -> {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (ok) {
                    // The expiry is recorded before the isAdded check, so a finished file gets an
                    // expiry even if the fragment has gone.
                    PreferencesManager.saveMapIFNotExist(name, CommonFunctions.getTimestamp() + CACHE_SECONDS, app);
                }
                // getActivity() and getString() need an attached fragment, so a detached one stops
                // here.
                if (!isAdded()) {
                    return;
                }
                if (ok) {
                    open(file);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.errore_caricamento), Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /** Saves link's content as file; a partial download leaves no file behind. */
    static boolean download(String link, File file) {
        // The .part suffix keeps a half-written file out of sight of the exists check in loadPdf.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Runs whether the copy succeeded or threw, so the connection is always released.
                c.disconnect();
            }
            return part.renameTo(file);
        } catch (Exception e) {
            PLog.sendException(e);
            // Any failure lands here and removes the partial file, including an HTTP error status,
            // which makes getInputStream throw.
            part.delete();
            return false;
        }
    }

    void open(File file) {
        try {
            // The file is parsed here; a file that MuPDFCore cannot open throws into the catch
            // below.
            reader.setAdapter(new MuPDFPageAdapter(getActivity(), new MuPDFCore(getActivity(), file.getAbsolutePath())));
            // Page 0 sets the label to "1 / N" as soon as the document opens.
            showPage(0);
        } catch (Exception e) {
            // A damaged file is dropped, so the next opening downloads it again.
            file.delete();
            PLog.sendException(e);
            Toast.makeText(getActivity(), getString(R.string.errore_caricamento), Toast.LENGTH_LONG).show();
        }
    }
}
