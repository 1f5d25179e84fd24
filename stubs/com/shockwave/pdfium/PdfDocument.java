// A small replacement for the native pdfium renderer that hands the work to Apache PDFBox:
// the open document handed out by PdfiumCore, with its outline items and page links.
package com.shockwave.pdfium;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.util.List;

/**
 * An open PDF; only PdfiumCore reads its PDFBox document and renderer.
 */
public class PdfDocument {
    final PDDocument document;
    final PDFRenderer renderer;

    PdfDocument(PDDocument document) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }

    /**
     * One outline item: its title, its 0-based target page (-1 when it has none), its URI (null
     * unless a URI action) and its child items.
     */
    public static class Bookmark {
        private final String title;
        private final long pageIdx;
        private final String uri;
        private final List<Bookmark> children;

        Bookmark(String title, long pageIdx, String uri, List<Bookmark> children) {
            this.title = title;
            this.pageIdx = pageIdx;
            this.uri = uri;
            this.children = children;
        }

        public String getTitle() {
            return title;
        }

        public long getPageIdx() {
            return pageIdx;
        }

        public String getUri() {
            return uri;
        }

        public List<Bookmark> getChildren() {
            return children;
        }
    }

    /**
     * A link annotation: its rectangle in page pixels (top-left origin) and either a page of this
     * document or a URI.
     */
    public static class Link {
        private final RectF bounds;
        private final Dest dest;
        private final Action action;

        Link(RectF bounds, Dest dest, Action action) {
            this.bounds = bounds;
            this.dest = dest;
            this.action = action;
        }

        public RectF getBounds() {
            return bounds;
        }

        /** Null unless the link goes to a page of this document. */
        public Dest getDest() {
            return dest;
        }

        /** Null unless the link opens a URI. */
        public Action getAction() {
            return action;
        }

        /** A 0-based page index of this document. */
        public static class Dest {
            private final int pageIndex;

            Dest(int pageIndex) {
                this.pageIndex = pageIndex;
            }

            public int getPageIndex() {
                return pageIndex;
            }
        }

        /** A URI action. */
        public static class Action {
            private final String uri;

            Action(String uri) {
                this.uri = uri;
            }

            public String getUri() {
                return uri;
            }
        }
    }
}
