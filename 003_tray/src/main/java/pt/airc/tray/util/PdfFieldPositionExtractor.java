package pt.airc.tray.util;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to extract signature field positions from PDF files and format
 * them as position strings.
 *
 * Format:
 * {pagina}_MaxVPos={altura}_MaxHPos={largura}_Left={x0}_Bottom={y0}_Right={x1}_Top={y1}
 *
 * All values are:
 * - In millimeters (mm)
 * - Formatted with 2 decimal places
 * - Using comma (,) as decimal separator
 * - Pages numbered starting from 1
 */
public class PdfFieldPositionExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PdfFieldPositionExtractor.class.getCanonicalName());

    // Conversion factor from points to millimeters
    // 1 inch = 72 points = 25.4 mm
    // Therefore: 1 point = 25.4/72 mm = 0.3527777778 mm
    private static final double POINTS_TO_MM = 25.4 / 72.0;

    /**
     * Throwing also blocks instantiation through reflection.
     */
    private PdfFieldPositionExtractor() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Extracts all signature field positions from a PDF file and formats them
     * as position strings.
     *
     * @param pdfFile The PDF file to analyze
     * @return Map of field names to their formatted position strings
     * @throws IOException if the PDF file cannot be read
     */
    public static Map<String, String> extractSignatureFieldPositions(File pdfFile) throws IOException {
        Map<String, String> fieldPositions = new LinkedHashMap<>();

        try (PDDocument document = PDDocument.load(pdfFile)) {
            PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();

            if (acroForm == null) {
                LOGGER.warn("PDF does not contain any form fields: " + pdfFile.getAbsolutePath());
                return fieldPositions;
            }

            // getFields returns only the root fields, so signature fields nested under a parent
            // field are not visited here.
            List<PDField> fields = acroForm.getFields();
            LOGGER.debug("Found " + fields.size() + " total fields in PDF");

            for (PDField field : fields) {
                // Check if it's a signature field
                if (field instanceof PDSignatureField) {
                    String fieldName = field.getFullyQualifiedName();

                    String position = extractFieldPosition(document, field);
                    // Fields whose position cannot be derived are left out of the map, and the
                    // only trace is the log.
                    if (position != null) {
                        fieldPositions.put(fieldName, position);
                        LOGGER.info("Extracted position for field '" + fieldName + "': " + position);
                    }
                }
            }
        }

        return fieldPositions;
    }

    /**
     * Extracts the first signature field position from a PDF file.
     *
     * @param pdfFile The PDF file to analyze
     * @return Formatted position string or null if no signature field found
     * @throws IOException if the PDF file cannot be read
     */
    public static String extractFirstSignatureFieldPosition(File pdfFile) throws IOException {
        Map<String, String> positions = extractSignatureFieldPositions(pdfFile);

        if (positions.isEmpty()) {
            LOGGER.warn("No signature fields found in PDF: " + pdfFile.getAbsolutePath());
            return null;
        }

        // Return the first position found
        return positions.values().iterator().next();
    }

    /**
     * Extracts the position of a specific signature field by name.
     *
     * @param pdfFile The PDF file to analyze
     * @param fieldName The fully qualified name of the field
     * @return Formatted position string or null if field not found
     * @throws IOException if the PDF file cannot be read
     */
    public static String extractFieldPositionByName(File pdfFile, String fieldName) throws IOException {
        Map<String, String> positions = extractSignatureFieldPositions(pdfFile);
        // Null both when no such signature field exists and when its position could not be
        // derived. The file is loaded and scanned on every call.
        return positions.get(fieldName);
    }

    /**
     * Extracts the position information from a PDF field.
     *
     * @param document The PDF document
     * @param field The field to extract position from
     * @return Formatted position string or null if extraction fails
     */
    private static String extractFieldPosition(PDDocument document, PDField field) {
        try {
            // Get the widget annotations for this field
            if (field.getWidgets() == null || field.getWidgets().isEmpty()) {
                LOGGER.warn("Field has no widget annotations: " + field.getFullyQualifiedName());
                return null;
            }

            // Only the first widget counts, so a field shown in several places reports the
            // rectangle and page of that one.
            PDAnnotationWidget widget = field.getWidgets().get(0);
            PDRectangle rect = widget.getRectangle();

            if (rect == null) {
                LOGGER.warn("Field widget has no rectangle: " + field.getFullyQualifiedName());
                return null;
            }

            // Find which page this field is on
            int pageNum = findFieldPage(document, field);
            if (pageNum == -1) {
                LOGGER.warn("Could not determine page for field: " + field.getFullyQualifiedName());
                return null;
            }

            // Get the page dimensions
            PDPage page = document.getPage(pageNum);
            // MediaBox is used as given, with no page rotation applied, in the same unrotated
            // space as the widget rectangle.
            PDRectangle pageSize = page.getMediaBox();

            // Calculate dimensions in millimeters
            // PDF coordinate system: origin (0,0) is bottom-left
            double pageWidthMM = pageSize.getWidth() * POINTS_TO_MM;   // MaxHPos
            double pageHeightMM = pageSize.getHeight() * POINTS_TO_MM; // MaxVPos

            // Field position in millimeters
            double leftMM = rect.getLowerLeftX() * POINTS_TO_MM;
            double bottomMM = rect.getLowerLeftY() * POINTS_TO_MM;
            double rightMM = rect.getUpperRightX() * POINTS_TO_MM;
            double topMM = rect.getUpperRightY() * POINTS_TO_MM;

            // {pagina}_MaxVPos={altura}_MaxHPos={largura}_Left={x0}_Bottom={y0}_Right={x1}_Top={y1}
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            symbols.setDecimalSeparator(',');
            DecimalFormat df = new DecimalFormat("#0.00", symbols);

            // Example: page 1 of A4 with rectangle (72,72)-(216,144) gives
            // "1_MaxVPos=297,04_MaxHPos=209,90_Left=25,40_Bottom=25,40_Right=76,20_Top=50,80".
            return String.format("%d_MaxVPos=%s_MaxHPos=%s_Left=%s_Bottom=%s_Right=%s_Top=%s",
                (pageNum + 1),  // Page numbers start from 1 (we add 1 to 0-based index)
                df.format(pageHeightMM),       // MaxVPos (height)
                df.format(pageWidthMM),        // MaxHPos (width)
                df.format(leftMM),             // Left
                df.format(bottomMM),           // Bottom
                df.format(rightMM),            // Right
                df.format(topMM)               // Top
            );

        } catch (Exception e) {
            // Any runtime failure yields null, so one bad field is skipped instead of ending the
            // whole scan.
            LOGGER.error("Error extracting position for field: " + field.getFullyQualifiedName(), e);
            return null;
        }
    }

    /**
     * Finds the page number (0-based) where a field is located.
     *
     * @param document The PDF document
     * @param field The field to locate
     * @return The page number (0-based) or -1 if not found
     */
    private static int findFieldPage(PDDocument document, PDField field) {
        if (field.getWidgets() == null || field.getWidgets().isEmpty()) {
            return -1;
        }

        try {
            // Get the page from the widget annotation
            PDAnnotationWidget widget = field.getWidgets().get(0);
            PDPage fieldPage = widget.getPage();

            // A widget without a page reference cannot be placed, and the caller then skips its
            // field.
            if (fieldPage == null) {
                return -1;
            }

            // Find the index of this page in the document
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                PDPage page = document.getPage(i);
                if (page.equals(fieldPage)) {
                    return i;  // Return 0-based page number
                }
            }

            return -1;
        } catch (Exception e) {
            LOGGER.error("Error finding page for field: " + field.getFullyQualifiedName(), e);
            return -1;
        }
    }
}
