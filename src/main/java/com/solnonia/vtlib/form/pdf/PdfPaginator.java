/*
 * Lays out Android views onto fixed-size PDF pages and writes the result to a file. Callers add
 * views with addToPage, which measures each against the space left above the footer and opens a
 * new page layout when it would not fit, or force a break with startNewPage. Filled page layouts
 * collect in pageViews; writePdf then draws each onto its own PrintedPdfDocument page with a "Page
 * n of m" footer and closes the document, so it must be called once, last. US Letter with no
 * margins is used when no print attributes are given.
 */
package com.solnonia.vtlib.form.pdf;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
class PdfPaginator {

    private static final PrintAttributes PAGE_ATTRIBUTES = new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
            .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
            .build();
    private PrintedPdfDocument pdfDocument;
    private Context appContext;
    private LinearLayout currentLayout;
    private List<View> pageViews = new ArrayList<>();
    /**
     * Placeholder until the constructor replaces it with the measured height of the inflated
     * footer layout.
     */
    private int footerHeight = 30;
    private LayoutInflater inflater;


    PdfPaginator(Context context, PrintAttributes printAttributes) {
        appContext = context.getApplicationContext();
        inflater = LayoutInflater.from(context);

        if (printAttributes == null) {
            printAttributes = PAGE_ATTRIBUTES;
        }

        pdfDocument = new PrintedPdfDocument(context, printAttributes);

        // Must run after pdfDocument is set, since the footer is measured at the document's page
        // width; pageViews is still empty, so the text reads "Page 0 of 0" and only the height is
        // kept.
        measureFooter();
    }


    void addToPage(View view) {

        if (currentLayout == null) {
            currentLayout = createPageLayout();
        }

        // Measuring both the new view and the current page, with width exact and height capped at
        // the content area, gives their heights before anything is added.
        view.measure(pageWidthSpec(), contentHeightSpec());
        currentLayout.measure(pageWidthSpec(), contentHeightSpec());

        // Example: with a content height of 750, a page measuring 600 plus a 150-high view makes
        // 750, which is not below the limit, so the view moves to a fresh page. A view too tall
        // for any page still lands on one by itself, because startNewPage does not save an empty
        // layout.
        if (view.getMeasuredHeight() + currentLayout.getMeasuredHeight() >= contentHeight()) {
            startNewPage();
        }

        currentLayout.addView(view);
    }


    void startNewPage() {

        // Empty layouts are dropped, so two breaks in a row do not produce a blank page.
        if (currentLayout != null && currentLayout.getChildCount() > 0) {
            pageViews.add(currentLayout);
        }

        currentLayout = createPageLayout();
    }


    private LinearLayout createPageLayout() {
        LinearLayout layout = new LinearLayout(appContext);
        // Padding of ten on the left, top and right; none at the bottom, where the footer is
        // drawn.
        layout.setPadding(10, 10, 10, 0);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }


    private void drawPage(View content) {
        content.measure(pageWidthSpec(), contentHeightSpec());
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());

        int pageHeight = pdfDocument.getPageHeight();
        int pageWidth = pdfDocument.getPageWidth();
        // Page numbers start at 1 and follow the count of pages already finished in the document.
        int pageNum = pdfDocument.getPages().size() + 1;

        if (pageNum > 1) {
            pageHeight = pdfDocument.getPages().get(0).getPageHeight();
            pageWidth = pdfDocument.getPages().get(0).getPageWidth();
        }

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth,
                pageHeight,
                pageNum).create();

        PdfDocument.Page page = pdfDocument.startPage(pageInfo);


        content.draw(page.getCanvas());

        // Moves the canvas origin to the bottom of the content area so the footer lands in the
        // strip reserved below it.
        page.getCanvas().translate(0, contentHeight());
        // The footer is built per page; by now pageViews holds every page, so its size is the
        // total in "Page n of m".
        createFooter(pageNum).draw(page.getCanvas());

        pdfDocument.finishPage(page);
    }


    void writePdf(String outputPath) throws FileNotFoundException {
        try {

            // Saves the last open page, which no startNewPage call has added yet.
            if (currentLayout != null && currentLayout.getChildCount() > 0) {
                pageViews.add(currentLayout);
            }

            // With no content the document is closed and no file is written.
            if (pageViews.isEmpty()) {
                pdfDocument.close();
                return;
            }

            for (View page : pageViews) {
                drawPage(page);
            }

            File dir = FileUtils.getStorageDir(appContext);
            File outFile = new File(dir.getPath(), outputPath);
            FileOutputStream os = new FileOutputStream(outFile);
            try {
                pdfDocument.writeTo(os);
            } finally {
                pdfDocument.close();
                os.close();
            }
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown unchanged, so the caller sees it even
            // though only FileNotFoundException is declared.
            throw sneakyThrow(t);
        }
    }


    private int pageWidthSpec() {
        return View.MeasureSpec.makeMeasureSpec(pdfDocument.getPageWidth(),
                View.MeasureSpec.EXACTLY);
    }


    private int contentHeightSpec() {
        return View.MeasureSpec.makeMeasureSpec(contentHeight(), View.MeasureSpec.AT_MOST);
    }


    private int contentHeight() {
        // Letter paper gives a page height of 792 PostScript points; a footer measuring 40 would
        // leave 752 for content.
        return pdfDocument.getPageHeight() - footerHeight;
    }


    private void measureFooter() {
        this.footerHeight = createFooter(0).getMeasuredHeight();
    }


    private View createFooter(int pageNum) {

        View footer = inflater.inflate(R.layout.hos_pdf_footer, null);
        TextView pageNumberBox = ((TextView) footer.findViewById(R.id.pageCounter));

        pageNumberBox.setText("Page " + pageNum + " of " + pageViews.size());

        // Width exact at the page width and height unconstrained, so the footer takes its natural
        // height.
        footer.measure(
                View.MeasureSpec.makeMeasureSpec(pdfDocument.getPageWidth(),
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );

        footer.layout(0, 0, footer.getMeasuredWidth(), footer.getMeasuredHeight());
        return footer;
    }


    // Rethrows any exception, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
