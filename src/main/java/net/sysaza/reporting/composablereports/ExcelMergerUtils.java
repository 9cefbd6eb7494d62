package net.sysaza.reporting.composablereports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.sysaza.reporting.exceptions.ComposableReportErrorCode;
import net.sysaza.reporting.exceptions.NwComposableReportRuntimeException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Class to merge given list of xlsx files
 */
public class ExcelMergerUtils {

	/**
	 * Merge given xlsx data into single file. {@code xlsxFiles} is a source of
	 * xlsx-formatted data. Sheets within the files will persist in order in the
	 * merged workbook.
	 * <p>
	 * {@link InputStream} is used instead of {@link File} so as to avoid writing
	 * all files to temp space. Its unlikely that # of files would be a problem
	 * (i.e., : extract, write, read, delete) however, using {@link InputStream}
	 * allows the stream to be read directly, then closed/auto-closed. In the event
	 * there is an error (on merging temp files for example) the temp files would
	 * still exist and, in certain cases, require cleanup (removal) which may not be
	 * permitted, so we use InputStreams here instead.
	 * 
	 * @param outputFile the merged output as an xlsx workbook
	 * @param xlsxFiles  the excel files to merge
	 */
	public static void mergeExcelFiles(File outputFile, @NonNull Iterable<InputStream> xlsxFiles) {
		// Sheets from every source are appended here in stream order, so the merged order follows
		// the iteration order of xlsxFiles.
		XSSFWorkbook mergedBook = new XSSFWorkbook();
		try {
			for (InputStream stream : xlsxFiles) {
				// Each source workbook is read fully from its stream; the stream is not closed
				// here, so closing it stays with the caller.
				XSSFWorkbook currentBook = new XSSFWorkbook(stream);
				// Copy each sheet to new workbook
				for (int i = 0; i < currentBook.getNumberOfSheets(); i++) {
					// Start numbering after the last sheet.
					XSSFSheet newSheet = mergedBook.createSheet("Sheet " + (mergedBook.getNumberOfSheets() + 1));
					// Each source sheet goes onto a fresh, empty sheet, so copySheet starts
					// writing at row offset 0.
					copySheet(mergedBook, currentBook.getSheetAt(i), newSheet);
				}
			}
		} catch (IOException ex) {
			// Read or parse failures abort the whole merge before anything is written to
			// outputFile.
			throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.ERROR_GENERATING_XLSX_OUTPUT);
		}

		try {
			writeFile(mergedBook, outputFile);
		} catch (IOException ex) {
			throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.ERROR_WRITING_XLSX_OUTPUT_TO_FILE);
		}

	}


	/**
	 * File writer
	 * 
	 * @param mergedBook the workbook to write
	 * @param outputFile the target file
	 */
	private static void writeFile(XSSFWorkbook mergedBook, File outputFile) throws IOException {
		// An existing output file is overwritten. If write throws, this stream is left open.
		FileOutputStream out = new FileOutputStream(outputFile);
		mergedBook.write(out);
		out.close();
	}

	/**
	 * Copy one sheet(src) to another(dest).
	 * 
	 * @param mergedBook the target workbook
	 * @param sourceSheet source workbook's sheet
	 * @param destSheet dest workbook's sheet target
	 */
	private static void copySheet(XSSFWorkbook mergedBook, XSSFSheet sourceSheet, XSSFSheet destSheet) {
		// getLastRowNum returns -1 on an empty sheet, so this is 0 for the new sheets created by
		// mergeExcelFiles and source row numbers are kept.
		int newRownumber = destSheet.getLastRowNum() + 1;
		//Last column num for column-width setting
		int maxColumnNum = 0;
		
		// Shared across all rows of one sheet, so each distinct source style is cloned into the
		// merged workbook only once.
		Map<Integer, CellStyle> styleMap = new HashMap<>();
		for (int i = sourceSheet.getFirstRowNum(); i <= sourceSheet.getLastRowNum(); i++) {
			XSSFRow srcRow = sourceSheet.getRow(i);
			// A destination row is created even for missing source rows, which keeps the row
			// numbering aligned.
			XSSFRow destRow = destSheet.createRow(i + newRownumber);
			if (srcRow != null) {
				ExcelMergerUtils.copyRow(mergedBook, srcRow, destRow, styleMap);
				// getLastCellNum is one past the last cell index, so maxColumnNum ends up as a
				// column count.
				if (srcRow.getLastCellNum() > maxColumnNum) {
					maxColumnNum = srcRow.getLastCellNum();
				}
			}
		}
		// Set column width
		for(int i=0;i<=maxColumnNum;i++) {
			// The loop runs to maxColumnNum inclusive, one column past the last used one. Example:
			// cells in columns 0 to 4 give a width of 5, so widths are copied for columns 0 to 5.
			destSheet.setColumnWidth(i, sourceSheet.getColumnWidth(i));
		}

	}

	/**
	 * copy row (from source to target)
	 * 
	 * @param mergedBook the target workbook
	 * @param sourceRow  source
	 * @param destRow    target
	 * @param styleMap   cache of cloned cell styles, keyed by source style hash code
	 */
	private static void copyRow(XSSFWorkbook mergedBook, Row sourceRow, Row destRow, Map<Integer, CellStyle> styleMap) {
		destRow.setHeight(sourceRow.getHeight());

		// Inclusive bound: getLastCellNum is already exclusive, so the final pass reads one index
		// past the end and getCell returns null there, which the null check skips.
		for (int j = Math.max(0, sourceRow.getFirstCellNum()); j <= sourceRow.getLastCellNum(); j++) {
			Cell oldCell = sourceRow.getCell(j); // Get the cell in the current row
			Cell newCell = destRow.getCell(j); // Get the new cell in the new row
			if (oldCell != null) {
				if (newCell == null) {
					newCell = destRow.createCell(j); // If the cell doesn't exist, create it
				}
				ExcelMergerUtils.copyCell(mergedBook, oldCell, newCell, styleMap); // Copy the old cell
			}
		}

	}

	/**
	 * Copies the properties an entire cell in a new Excel workbook to our new
	 * workbook
	 * 
	 * @param newWorkbook the target workbook
	 * @param sourceCell  source
	 * @param destCell    target
	 * @param styleMap    cache of cloned cell styles, keyed by source style hash code
	 */
	private static void copyCell(Workbook newWorkbook, Cell sourceCell, Cell destCell,
			Map<Integer, CellStyle> styleMap) {
		if (styleMap != null) {
			// Styles are keyed by hashCode, so two different styles with the same hash would share
			// the first clone.
			int stHashCode = sourceCell.getCellStyle().hashCode();
			CellStyle newCellStyle = styleMap.computeIfAbsent(stHashCode, k -> {
				CellStyle computeCellStyle = newWorkbook.createCellStyle();
				// The style is cloned into the target workbook because a style owned by another
				// workbook cannot be set on these cells.
				computeCellStyle.cloneStyleFrom(sourceCell.getCellStyle());
				return computeCellStyle;
			});
			destCell.setCellStyle(newCellStyle);
		}
		switch (sourceCell.getCellType()) {
		case STRING:
			destCell.setCellValue(sourceCell.getRichStringCellValue());
			break;
		case NUMERIC:
			destCell.setCellValue(sourceCell.getNumericCellValue());
			break;
		case BLANK:
			destCell.setBlank();
			break;
		case BOOLEAN:
			destCell.setCellValue(sourceCell.getBooleanCellValue());
			break;
		case ERROR:
			destCell.setCellErrorValue(sourceCell.getErrorCellValue());
			break;
		case FORMULA:
			// Only the formula text is copied; any cached result is not, and references to other
			// sheets keep their original sheet names.
			destCell.setCellFormula(sourceCell.getCellFormula());
			break;
		default:
			break;
		}

	}



	private ExcelMergerUtils() {

	}

}
