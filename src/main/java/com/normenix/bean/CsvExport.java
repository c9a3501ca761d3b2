/*
 * Writes search results and report tables as delimited text to an output stream. The first export
 * method turns the queried issues into rows, with a new header wherever the project changes. The
 * second turns a two-axis report into a table of counts with row and column totals. Both export
 * methods choose comma or tab and the encoding the same way, open the stream through openWriter,
 * end each row with CR LF in writeLine, and run each cell through quoteField. Both close the
 * writer when they are done.
 */
package com.normenix.bean;

import com.normenix.util.CharSets;
import com.normenix.util.DateTime;
import com.normenix.util.Field;
import com.normenix.util.Label;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class CsvExport
{
    private static final char TAB = '\t';
    private static final char COMMA = ',';
    private static final String EMPTY = "";

    /**
     * Read once, when the class loads, from a system property that defaults to false. When true,
     * both export methods ignore the caller's encoding and always use the fixed encoding with tab
     * delimiters.
     */
    private static boolean forceTab = SystemProperties.getPropertyAsBoolean(decode(""), false);

    public static void export(Query query, Issue[] resultSet,
                              String urlPrefix, Project project, DateTime times,
                              OutputStream stream, String encoding, String locale)
    {
        // Starts as the given project's id, so the first header and the first issue are compared
        // against the project being exported.
        String prevProjectId = project.getId();

        char delimiter = ',';
        // Either the forced-tab setting or a caller encoding equal to the fixed name selects that
        // fixed encoding and tab-separated output; otherwise the caller's encoding is kept with
        // commas.
        if (forceTab || decode("").equals(encoding))
        {
            encoding = decode("");
            delimiter = '\t';
        }

        // Stays null if openWriter throws, so the finally block only closes a writer that was
        // actually created.
        PrintWriter writer = null;

        try
        {
            writer = openWriter(stream, encoding);

            writeHeader(writer, delimiter, query, prevProjectId, locale);

            String[] showColumns = query.getShowColumns();
            for (int i = 0; i < resultSet.length; i++)
            {
                Issue issue = resultSet[i];

                String projectId = issue.getProjectId();

                // In a multi-project export, each change of project id starts a blank line and a
                // new header. Rows therefore share one header only while their project ids are
                // adjacent in resultSet.
                if (query.showOtherProjects() && !projectId.equals(prevProjectId))
                {
                    prevProjectId = projectId;
                    writeLine(writer, new StringBuffer());
                    writeHeader(writer, delimiter, query, prevProjectId, locale);
                }

                StringBuffer line = new StringBuffer();

                // A prefix of two or more characters builds a linked cell: fixed text, the prefix,
                // the project and issue ids, and the issue id again. Quotes are doubled and a
                // closing parenthesis and quote end the cell. A shorter or null prefix writes only
                // the plain issue id.
                if (urlPrefix != null && urlPrefix.length() >= 2)
                {
                    line.append(decode("")).append(urlPrefix);

                    if (urlPrefix.charAt(urlPrefix.length() - 1) != '/')
                    {
                        line.append('/');
                    }
                    line.append(decode("")).append(projectId).append(decode(""))
                        .append(issue.getId()).append('"')
                        .append('"').append(',').append('"').append('"')
                        .append(issue.getId()).append('"').append('"')
                        .append(')').append('"');
                }
                else
                {
                    line.append(issue.getId());
                }
                // Adds the project-name column only when other projects are shown, so the row
                // lines up with the extra column writeHeader adds in the same case.
                if (query.showOtherProjects())
                {
                    line.append(delimiter).append(quoteField(issue.getProject().getName(), delimiter));
                }
                for (int j = 0; j < showColumns.length; j++)
                {
                    line.append(delimiter).append(quoteField(
                      issue.getText(showColumns[j], times, project), delimiter));
                }
                // The two time columns come last, matching the order writeHeader uses for their
                // names.
                if (query.isShowTimesRequested())
                {
                    line.append(delimiter).append(quoteField(
                      issue.getText(query.getTimeColumnOne(), times, project), delimiter));
                    line.append(delimiter).append(quoteField(
                      issue.getText(query.getTimeColumnTwo(), times, project), delimiter));
                }
                writeLine(writer, line);
                // Flushing after every row pushes each finished row to the stream rather than
                // holding the whole export in the writer's buffer.
                writer.flush();
            }
        }
        finally
        {
            // Closing the PrintWriter also closes the wrapped stream passed in by the caller.
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    /**
     * Builds one header row in the same column order the issue rows use: project label, optional
     * project column, the shown columns, then the two time columns. Labels are looked up for the
     * given project and locale.
     */
    private static void writeHeader(PrintWriter writer, char delimiter,
                                    Query query, String projectId, String locale)
    {
        Label resources = Label.getInstance(locale);

        String projectLabel = resources.get(decode(""), projectId);
        StringBuffer header = new StringBuffer(projectLabel);
        // A project label beginning with a fixed prefix is wrapped in quotes as a whole, without
        // the quote doubling that quoteField applies.
        if (projectLabel.startsWith(decode("")))
        {
            header.insert(0, '"').append('"');
        }
        if (query.showOtherProjects())
        {
            header.append(delimiter).append(resources.get(decode("")));
        }
        String[] showColumns = query.getShowColumns();

        for (int i = 0; i < showColumns.length; i++)
        {
            header.append(delimiter).append(quoteField(
              resources.get(showColumns[i], projectId), delimiter));
        }
        if (query.isShowTimesRequested())
        {
            // The time column names are written as given, not looked up as labels and not passed
            // through quoteField.
            header.append(delimiter).append(query.getTimeColumnOne());
            header.append(delimiter).append(query.getTimeColumnTwo());
        }
        writeLine(writer, header);
    }

    /**
     * Writes a cross-tab of the report: a project-names row, an axis-names row, a row of x
     * headings, one row per y value with its counts and row total, and a final totals row. Example
     * with x values A,B and one y value P with counts 2 and 3: the row is "P,2,3,5" and the totals
     * row ends ",2,3,5".
     */
    public static void export(Report report, OutputStream stream,
                              String encoding, String locale)
    {
        Label resources = Label.getInstance(locale);

        String xName = report.getXName();
        String yName = report.getYName();
        String projectId = report.getProject().getId();

        char delimiter = ',';
        if (forceTab || decode("").equals(encoding))
        {
            encoding = decode("");
            delimiter = '\t';
        }
        Field xField = report.getXField();
        Field yField = report.getYField();

        String[] xValues = xField.getValue();
        String[] xTexts = xField.getText();
        String[] yValues = yField.getValue();
        String[] yTexts = yField.getText();

        // One slot per x value plus one extra at index xValues.length, which collects the grand
        // total across all cells.
        int[] xTotal = new int[xValues.length + 1];
        for (int i = 0; i <= xValues.length; i++)
        {
            xTotal[i] = 0;
        }
        PrintWriter writer = null;

        try
        {
            writer = openWriter(stream, encoding);

            StringBuffer projectName = new StringBuffer();

            // First row: a fixed label joined to the report's project names, as one
            // quoted-if-needed cell.
            projectName.append(quoteField(decode("") +
              report.getProjectNames(), delimiter));

            writeLine(writer, projectName);

            StringBuffer yNameText = new StringBuffer();

            // Second row: the y-axis label and x-axis label, joined by fixed text that is appended
            // between them without quoting.
            yNameText.append(quoteField(resources.get(yName, projectId), delimiter))
                     .append(decode(""))
                     .append(quoteField(resources.get(xName, projectId), delimiter));

            writeLine(writer, yNameText);

            StringBuffer xNameText = new StringBuffer();

            // The space fills the corner cell above the y texts. xTexts is read at the same
            // indices as xValues, so it must be at least as long.
            xNameText.append(' ');
            for (int i = 0; i < xValues.length; i++)
            {
                xNameText.append(delimiter).append(quoteField(xTexts[i], delimiter));
            }
            xNameText.append(delimiter).append(decode(""));
            writeLine(writer, xNameText);

            for (int j = 0; j < yValues.length; j++)
            {
                int total = 0;
                StringBuffer yValue = new StringBuffer(quoteField(yTexts[j], delimiter));

                for (int i = 0; i < xValues.length; i++)
                {
                    // Each count is added three times: to this row's total, to its column total,
                    // and to the grand total slot.
                    int count = report.getCount(xValues[i], yValues[j]);

                    total += count;

                    xTotal[i] += count;
                    xTotal[xValues.length] += count;

                    yValue.append(delimiter).append(count);
                }
                yValue.append(delimiter).append(total);
                writeLine(writer, yValue);
            }

            // The totals row starts with a fixed label, then each column total, then the grand
            // total from the extra slot.
            StringBuffer totalValue = new StringBuffer(decode(""));
            for (int i = 0; i <= xValues.length; i++)
            {
                totalValue.append(delimiter).append(xTotal[i]);
            }
            writeLine(writer, totalValue);
            writer.flush();
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * Returns null as an empty string. A field is quoted only when it contains the delimiter or a
     * line feed, so a field holding quotes but neither of these is returned unchanged. Example
     * with delimiter ',': a,"b" becomes "a,""b""" with each inner quote doubled and the whole
     * field wrapped in quotes.
     */
    private static String quoteField(String field, char delimiter)
    {
        if (field == null)
        {
            return "";
        }
        if (field.indexOf(delimiter) != -1 || field.indexOf('\n') != -1)
        {
            // Any carriage return inside a quoted field is rewritten to a line feed, so the only
            // CR LF pairs in the output are the row ends from writeLine.
            if (field.indexOf('\r') != -1)
            {
                field = StringUtil.replace(StringUtil.replace(field, decode(""), "\n"), "\r", "\n");
            }
            StringBuffer quotedField = new StringBuffer().append('"');

            int pos = 0;
            int idx = field.indexOf('"');
            // ++idx makes the substring include the found quote before a second quote is appended,
            // and the next search starts just past it.
            while (idx != -1)
            {
                quotedField.append(field.substring(pos, ++idx)).append('"');

                pos = idx;
                idx = field.indexOf('"', pos);
            }
            quotedField.append(field.substring(pos)).append('"');

            field = quotedField.toString();
        }
        return field;
    }

    /**
     * Wraps the stream in a PrintWriter for the requested encoding. A null or unsupported encoding
     * leaves streamWriter null, and the platform default charset is used instead.
     */
    private static PrintWriter openWriter(OutputStream stream, String encoding)
    {
        OutputStreamWriter streamWriter = null;
        if (encoding != null)
        {
            try
            {
                streamWriter = new OutputStreamWriter(stream, encoding);

                // For the fixed encoding, the CharSets.BOM_16LE bytes go straight to the stream
                // before any text is written. A failure to write them is ignored and the export
                // goes on.
                if (decode("").equals(encoding))
                {
                    try
                    {
                        stream.write(CharSets.BOM_16LE);
                    }
                    catch (IOException e) { }
                }
            }
            catch (UnsupportedEncodingException e) { }
        }

        if (streamWriter == null)
        {
            streamWriter = new OutputStreamWriter(stream);
        }
        return new PrintWriter(streamWriter);
    }

    /**
     * Appends CR LF to the caller's buffer in place, then prints it. The buffer must not be reused
     * expecting its old contents.
     */
    private static void writeLine(PrintWriter writer, StringBuffer buffer)
    {
        buffer.append('\r').append('\n');

        writer.print(buffer);
    }

    // Unmasks an encoded literal by XOR with a repeating five-value key
    private static String decode(String text)
    {
        // XOR is its own inverse, so running the result through the same key gives back the input.
        // Each character is XORed once, with the key picked by its index mod 5; for example, index
        // 7 falls in case 2 and uses 44.
        char[] chars = text.toCharArray();
        int length = chars.length;
        int pos = 0;
        boolean checkEnd;
        // A one-character input skips the end check and goes straight to the XOR step. Longer
        // inputs check the end first, so an empty input returns at once, unchanged.
        if (length == 1)
        {
            checkEnd = false;
        }
        else
        {
            checkEnd = true;
        }
        while (true)
        {
            if (checkEnd)
            {
                if (pos >= length)
                {
                    return new String(chars);
                }
                checkEnd = false;
            }
            else
            {
                switch (pos % 5)
                {
                    case 0:
                        chars[pos] = ((char) (chars[pos] ^ 17));
                        break;

                    case 1:
                        chars[pos] = ((char) (chars[pos] ^ 76));
                        break;

                    case 2:
                        chars[pos] = ((char) (chars[pos] ^ 44));
                        break;

                    case 3:
                        chars[pos] = ((char) (chars[pos] ^ 71));
                        break;

                    default:
                        chars[pos] = ((char) (chars[pos] ^ 79));
                }
                pos++;
                checkEnd = (length != 0);
            }
        }
    }

}
