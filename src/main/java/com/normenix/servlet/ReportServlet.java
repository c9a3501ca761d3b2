/*
 * Serves report requests for the logged-in user's current project. After checking access and
 * setting the project, it either removes a stored query, saves the current query under a
 * user-chosen name, or computes a report. The query is loaded from storage or assembled from
 * request parameters by applyFieldFilters, which walks the standard, trail and custom fields, then
 * the closed-state and text-search filters. Summary reports are kept in the session and the
 * browser is redirected; trend and distribution reports are drawn by ReportChart and written as an
 * image. When the client asks for it, updateLastReport compares the chart inputs with those kept
 * in the session and answers 304 when they match.
 */
package com.normenix.servlet;

import com.normenix.bean.DistributionReport;
import com.normenix.bean.FieldID;
import com.normenix.bean.Filter;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.bean.ReportChart;
import com.normenix.bean.Schema;
import com.normenix.bean.SummaryReport;
import com.normenix.util.DateFormatException;
import com.normenix.util.DateTime;
import com.normenix.util.DynamicField;
import com.normenix.util.Env;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Produce charts given a starting point and a selected filter
 */
public class ReportServlet extends QueryServlet {

    /**
     * Handle a GET request the same way as a POST request.
     * @param request the servlet's request information
     * @param response the response object for this servlet
     * @exception IOException in case of I/O error
     * @exception ServletException in case of session error
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Both HTTP methods share one code path, so a chart can be requested by a plain image link
        // as well as by a form post.
        doPost(request, response);
    }

    /**
     * Remove or save a stored report, or compute the requested report and
     * either redirect to the summary page or write the chart image.
     * @param request the servlet's request information
     * @param response the response object for this servlet
     * @exception IOException in case of I/O error
     * @exception ServletException in case of session error
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        Person user = getPerson(session, request, response);
        // Stops without writing anything further when there is no user or the user lacks the
        // decoded permission; getPerson alone decides what the client sees in that case.
        if (user == null || !user.isAllowed(decode(""))) return;
        String context = getContextPath(request);
        // Base error URL; each failure below appends an encoded message to it and redirects, so it
        // must stay free of other query text.
        StringBuffer url = new StringBuffer(context);
        url.append(decode(""));
        try {
            // The project must be set on the user first, because user.getProject() further down
            // relies on it.
            setProject(session, user, request);
        } catch (Exception e) {
            response.sendRedirect(url.append(
                encode(request, getMessageError(session, e))).toString());
            return;
        }

        //** get the user's command and the selected report field **//
        String action = request.getParameter(decode(""));
        String showFilter = request.getParameter(decode(""));
        // With neither a command nor a selected report field there is nothing to compute, so the
        // request ends with 304 and no body.
        if (action == null && showFilter == null) {
            //** nothing to compute **//
            if (Log.doDebug()) {
                Log.debug(new StringBuffer().append(decode(""))
                    .append(getUserAgent(request)).toString());
            }
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        boolean savePressed = action != null &&
            action.equalsIgnoreCase(decode(""));
        // Calling equalsIgnoreCase on the decoded constant does not fail when action is null; it
        // simply returns false.
        boolean removePressed = decode("").equalsIgnoreCase(action);
        // Only the state-changing commands, save and remove, are checked with isValidRequest;
        // plain report rendering skips that check.
        if ((removePressed || savePressed) &&
            !isValidRequest(request, session)) return;

        // Destination after a successful save or remove; an encoded success message may be
        // appended to it.
        StringBuffer doneUrl = new StringBuffer(context).append(decode(""));
        String lang = SessionUtil.getLanguage(session);
        Project project = user.getProject();
        String pid = project.getId();

        //** if a stored query is selected to be removed **//
        if (action != null && action.equalsIgnoreCase(decode(""))) {
            String qid = request.getParameter(decode(""));
            try {
                // When the user has no stored-report list, nothing is removed, but the request is
                // still redirected to the done page as a success.
                DynamicField dsl = user.getStoredReport();
                if (dsl != null) {
                    Query sq = new Query(user, qid);
                    sq.setQueryName(dsl.getText(qid));
                    sq.remove();
                    // The entry is dropped from the in-memory list only after the repository
                    // removal succeeds, so a failing remove leaves the list unchanged.
                    user.getStoredReport().remove(qid);
                }
                response.sendRedirect(doneUrl.toString());
            } catch (InfoException e) {
                Log.warn(e.getMessage());
                response.sendRedirect(url.append(
                    encode(request, getMessageWarn(lang, e))).toString());
            } catch (Exception e) {
                Log.error(e);
                response.sendRedirect(url.append(
                    encode(request, getMessageError(lang, e))).toString());
            }
            return;
        }

        //** check if a stored report is requested **//
        boolean loadQuery = action != null &&
            action.equalsIgnoreCase(decode(""));

        //** create a report object based on the report's type **//
        Query theQuery = null;
        // A stored query brings its own filter and columns, so the request's field parameters are
        // ignored on this path.
        if (loadQuery) {
            //** load the "view query"/"filter" panel **//
            String qid = request.getParameter(decode(""));
            theQuery = new Query(user, qid);
            theQuery.loadFilter();
        }
        else {
            theQuery = new Query(user);
            // A badly formatted date in any filter parameter aborts the request with an error
            // redirect before any report is built.
            try {
                //** set all filters/fields in current project **//
                applyFieldFilters(theQuery.getFilter(), project, session,
                                     request);
            } catch (DateFormatException e) {
                response.sendRedirect(url.append(
                    encode(request, getMessageError(lang, e))).toString());
                return;
            }

            //** get the related parameters */
            theQuery.setShowProjects(
                request.getParameterValues(decode("")));
            theQuery.setQueryType(request.getParameter(decode("")));
            if (theQuery.isSummaryReport()) {
                String sr = request.getParameter(decode(""));
                // Summary reports are two-dimensional: the selected field becomes the first axis
                // and the extra request parameter the second.
                theQuery.setShowColumns(new String[] {
                    showFilter, sr
                });
            }
            else if (theQuery.isTrendReport()) {
                String span = request.getParameter(decode(""));
                String unit = request.getParameter(decode(""));
                if (unit == null) {
                    unit = decode("");
                }
                if (span != null) {
                    span = span.trim();
                }
                // Integer.parseInt throws NumberFormatException on null as well as on non-numeric
                // text, so a missing span and an invalid span both become empty.
                try {
                    Integer.parseInt(span);
                } catch (NumberFormatException e) {
                    span = "";
                }
                // Period and unit are packed into one column string joined by a space; for example
                // span "3" with unit U gives "3 U", and an invalid span gives " U".
                theQuery.setShowColumns(new String[] {
                    showFilter,
                    new StringBuffer(span).append(' ').append(unit).toString()
                });
            }
            else {
                theQuery.setShowColumns(new String[] { showFilter });
            }
        }

        if (savePressed) {
            String qid = request.getParameter(decode(""));
            String query = request.getParameter(decode(""));
            // msg is set only by the two name checks below; the branch that actually saves always
            // returns before the final redirect reads msg.
            String msg;
            if (query == null)
                //** refuse to save a nameless query **//
                msg = MessageCode.get(decode(""), lang);
            else if (query.trim().length() == 0)
                msg = MessageCode.get(decode(""), lang);
            else {
                setQueryType(theQuery, request);
                try {
                    DynamicField dsl = user.getStoredReport();
                    String pk = null;
                    // Looks for an existing stored query whose display text matches the new name,
                    // ignoring case, and remembers its key in pk.
                    if (dsl != null) {
                        String[] values = dsl.getValue();
                        if (values != null) {
                            for (int i = 0; i < values.length; i++) {
                                if (query.equalsIgnoreCase(
                                        dsl.getText(values[i]))) {
                                    pk = values[i];
                                    break;
                                }
                            }
                        }
                    }
                    if (pk != null) {
                        // Saving under an existing name is allowed only when that name belongs to
                        // the query being edited; its id is then set so save updates that entry. A
                        // non-numeric qid leaves the id unchanged.
                        if (pk.equals(qid)) {
                            try {
                                theQuery.setId(Integer.parseInt(qid));
                            } catch (NumberFormatException e) {
                            }
                        }
                        else {
                            //** another stored query already has this name **//
                            msg = StringUtil.replace(
                                MessageCode.get(decode(""), lang),
                                query);
                            // A different stored query already uses the name, so the save is
                            // refused and the name is inserted into the message.
                            response.sendRedirect(url.append(
                                encode(request, msg)).toString());
                            return;
                        }
                    }
                    //** save the object in the repository **//
                    theQuery.setQueryName(query);
                    theQuery.save();

                    // An updated entry is already in the stored-report list; only a brand-new
                    // query is added, keyed by the id that save assigned.
                    if (pk != null) {
                        msg = StringUtil.replace(MessageCode.get(decode(""),
                            lang), query);
                    }
                    else {
                        dsl.add(Integer.toString(theQuery.getId()), query);
                        msg = MessageCode.get(decode(""), lang);
                        msg = StringUtil.replace(msg, query);
                    }
                    response.sendRedirect(doneUrl.append(
                        encode(request, msg)).toString());
                } catch (InfoException e) {
                    Log.warn(e.getMessage());
                    msg = getMessageWarn(lang, e);
                    response.sendRedirect(url.append(
                        encode(request, msg)).toString());
                } catch (Exception e) {
                    Log.error(e);
                    msg = getMessageError(lang, e);
                    response.sendRedirect(url.append(
                        encode(request, msg)).toString());
                }
                return;
            }
            //** something went wrong so no need to continue processing
            response.sendRedirect(url.append(encode(request, msg)).toString());
            return;
        }

        // The report's field name is translated through the project's labels; p is used in the
        // chart caption.
        String summaryName = theQuery.getReportXName();
        Label labels = Label.getInstance(lang);
        String p = labels.get(summaryName, pid);
        Filter filter = theQuery.getFilter();
        ReportChart rc = null;
        int width = 0;
        int height;
        // Summary reports produce no image here: the loaded report is kept in the session under
        // the project id and the browser is redirected to the decoded summary page.
        if (theQuery.isSummaryReport()) {
            String xrn = theQuery.getReportYName();
            //** get 2D summary report values **//
            Report report = new SummaryReport(user, summaryName, xrn);
            //** set the list of related projects to include **//
            report.setProjectList(theQuery.getShowProjects());
            report.setFilter(filter);
            try {
                report.load();
            } catch (Exception e) {
                Log.error(e);
                response.sendRedirect(url.append(
                    encode(request, getMessageError(session, e))).toString());
                return;
            }
            //*** set the summary report in user's session ***/
            SessionUtil.setReport(session, pid, report);
            response.sendRedirect(new StringBuffer().append(context).append(
                decode("")).toString());
            return;
        }
        if (theQuery.isTrendReport()) {
            String showTimeSpan = theQuery.getReportTimePeriod();
            String showTimeUnit = theQuery.getReportTimeUnit();
            int timeUnit;
            // Maps the unit text onto a Calendar field; any other value falls back to days and the
            // label is replaced so the footnote shows the fallback unit.
            if (decode("").equalsIgnoreCase(showTimeUnit)) {
                timeUnit = Calendar.DAY_OF_MONTH;
            }
            else if (decode("").equalsIgnoreCase(showTimeUnit)) {
                timeUnit = Calendar.WEEK_OF_MONTH;
            }
            else if (decode("").equalsIgnoreCase(showTimeUnit)) {
                timeUnit = Calendar.MONTH;
            }
            else if (decode("").equalsIgnoreCase(showTimeUnit)) {
                timeUnit = Calendar.YEAR;
            }
            else {
                showTimeUnit = decode("");
                timeUnit = Calendar.DAY_OF_MONTH;
            }
            int timeSpan;
            // A missing or non-numeric period gives a span of 1.
            try {
                timeSpan = Integer.parseInt(showTimeSpan);
            } catch (NumberFormatException e) {
                timeSpan = 1;
            }
            //*** number of vector elements in this report ***/
            String[] footnotes = {
                "", "",
                new StringBuffer(decode("")).append(timeSpan).append(' ').append(
                    showTimeUnit).append(decode("")).toString(),
                 "", ""
            };
            //*** create a vector of DistributionReports ***/
            DistributionReport[] reports = new DistributionReport[footnotes.
                length];
            //*** calculate report start/end time for current time span ***/
            final Calendar xCal = Calendar.getInstance();
            // Splits the span into five equal steps ending now. For example one month of 30 days
            // is 2,592,000,000 ms, so each step is 518,400,000 ms (6 days), and the start is now
            // minus 4 steps: points at -24, -18, -12, -6 and 0 days.
            final long nobjTime = xCal.getTime().getTime();
            xCal.add(timeUnit, -timeSpan);
            long objTimeSpan = nobjTime - xCal.getTime().getTime();
            long objTime = System.currentTimeMillis() -
                           ((objTimeSpan / footnotes.length) *
                            (footnotes.length - 1));
            objTimeSpan = objTimeSpan / footnotes.length;
            //** get 3D summary report values **//
            for (int i = 0; i < footnotes.length; i++) {
                reports[i] = new DistributionReport(user, summaryName);
                //*** set the list of related projects to include ***/
                reports[i].setProjectList(theQuery.getShowProjects());
                reports[i].setFilter(filter);
                try {
                    // Each report is loaded with a null first argument and the end time of its own
                    // step, so report i covers data up to objTime plus i steps.
                    reports[i].load(null, new Date(objTime + (objTimeSpan * i)));
                } catch (Exception e) {
                    Log.error(e);
                    response.sendRedirect(url.append(
                        encode(request, getMessageError(session, e))).toString());
                    return;
                }
            }
            // The x-axis field is obtained by handing the whole array of reports to the first one;
            // if it has no values there is nothing to plot and the user is redirected with a
            // message.
            Field field = reports[0].getXField(reports);
            if (field.isEmpty()) {
                //*** not suitable for plotting ***/
                url.append(encode(request,
                                  MessageCode.get(decode(""), lang)));
                response.sendRedirect(url.toString());
                return;
            }
            width = getIntParameter(request, decode(""));
            height = getIntParameter(request, decode(""));
            String DEFAULT_REPORT = null;
            Map rv = null;
            // The presence of this parameter turns on the repeat check: the key combines project
            // id, query type and field name, for example "P1:T:S", and rv collects every input
            // that affects the image.
            String lrv = request.getParameter(decode(""));
            if (lrv != null) {
                DEFAULT_REPORT = new StringBuffer(pid).append(':').append(
                    theQuery.getQueryType()).append(':').append(summaryName).
                                 toString();
                rv = new HashMap();
                // A size is recorded only when one was requested, so a later request with a
                // different size is not treated as a repeat.
                if (width > 0 || height > 0) {
                    // include the requested image size
                    rv.put(decode(""), new StringBuffer().append(width).append(
                        '/').append(height).toString());
                }
            }
            String[] colvals = field.getValue();
            // Rows are the five time points and columns are the field values; each count is also
            // stored in rv under "value:row", for example "A:2" for value A at the third point.
            int[][] data = new int[footnotes.length][colvals.length];
            for (int i = 0; i < footnotes.length; i++) {
                for (int j = 0; j < colvals.length; j++) {
                    String col = colvals[j];
                    data[i][j] = reports[i].getCount(col);
                    if (rv != null) {
                        rv.put(new StringBuffer().append(col).append(
                            ':').append(i).toString(),
                               Integer.toString(data[i][j]));
                    }
                }
            }

            //** return immediately if the current report has been
            //** computed previously by the user
            if (rv != null && !updateLastReport(session, DEFAULT_REPORT, rv)) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }

            //*** render the report graphically ***/
            rc = new ReportChart();
            // The caption joins a decoded label, the translated field name and the names of the
            // projects taken from the first report.
            rc.setCaption(new StringBuffer(
                labels.get(decode(""))).append(' ').
                                        append(p).append(decode("")).
                                        append(reports[0].getProjectNames()).
                          toString());
            rc.setData(data, footnotes);
            rc.setLegend(field.getText());
        }
        else {
            // The default case is a single distribution report over the current filter, with no
            // time dimension.
            Report report = new DistributionReport(user, summaryName);
            report.setProjectList(theQuery.getShowProjects());
            report.setFilter(filter);
            try {
                report.load();
            } catch (Exception e) {
                Log.error(e);
                response.sendRedirect(url.append(
                    encode(request, getMessageError(session, e))).toString());
                return;
            }
            // An empty report is sent back as a message instead of an image.
            if (report.isEmpty()) {
                //need to suppress rendering of an image
                url.append(encode(request,
                                  MessageCode.get(decode(""), lang)));
                response.sendRedirect(url.toString());
                return;
            }
            //***** Render the Distribution Report *****/
            width = getIntParameter(request, decode(""));
            height = getIntParameter(request, decode(""));
            String DEFAULT_REPORT = null;
            Map rv = null;
            String lrv = request.getParameter(decode(""));
            if (lrv != null) {
                DEFAULT_REPORT = new StringBuffer(pid).append(':').append(
                    theQuery.getQueryType()).append(':').append(summaryName).
                                 toString();
                rv = new HashMap();
                if (width > 0 || height > 0) {
                    // include the requested image size
                    rv.put(decode(""), new StringBuffer().append(width).append(
                        '/').append(height).toString());
                }
            }

            //*** render the report graphically ***/
            Field field = report.getXField();
            // The field values serve both as bar labels and as keys for the counts; in rv each
            // count is stored under its plain value, with no row suffix.
            String[] footnotes = field.getValue();
            int[] data = new int[footnotes.length];
            for (int i = 0; i < footnotes.length; i++) {
                data[i] = report.getCount(footnotes[i]);
                if (rv != null) {
                    rv.put(footnotes[i], Integer.toString(data[i]));
                }
            }

            //** return immediately if the current report has been
            //** computed previously by the user
            if (rv != null && !updateLastReport(session, DEFAULT_REPORT, rv)) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }

            rc = new ReportChart();
            rc.setCaption(new StringBuffer(
                labels.get(decode(""))).append(' ').
                                        append(p).append(decode("")).append(
                report.getProjectNames()).toString());
            rc.setData(data, footnotes);
            rc.setLegend(field.getText());
        }

        // width and height are 0 when the request gave no valid size.
        rc.setTotalWidth(width);
        rc.setTotalHeight(height);
        rc.setFootnote(request.getParameter(decode("")));
        // Any Throwable is caught, including errors from native drawing code, so a chart failure
        // turns into a forwarded error page rather than a broken response.
        try {
            rc.createImage();
            response.setContentType(rc.getMIMEType());
            rc.print(response.getOutputStream());
        } catch (Throwable e) {
            // UnsatisfiedLinkError means a native library could not be loaded, so the library
            // search path is logged with it.
            if (e instanceof UnsatisfiedLinkError) {
                Log.error(new StringBuffer().append(decode("")).append(
                    Env.getLibraryPath()).toString(), e);
            }
            else {
                Log.error(e);
            }
            String errorMessage = MessageCode.get(decode(""), lang);
            request.setAttribute(decode(""), errorMessage);
            RequestDispatcher dispatcher =
                    request.getRequestDispatcher(decode(""));
            dispatcher.forward(request, response);
        }
    }

    // Fill the query filter from the request for every field of the project
    private void applyFieldFilters(Filter filter, Project project,
            HttpSession session, HttpServletRequest request)
            throws DateFormatException {
        // One date parser, taken from the session, is reused for every date filter.
        DateTime dateTimeParser = SessionUtil.getDateTime(session);
        //*** first fields ***/
        for (int i = 0; i < 61; i++) {
            String fn = FieldID.getName(i);
            if (project.getField(fn).isDateField()) {
                doDateFilter(fn, filter, request, dateTimeParser, null);
            }
            else if (project.getField(fn).isNumberField()) {
                doNumberFilter(decode(""), fn, filter, request);
            }
            else if (project.getField(fn).isObjectField()) {
                doObjectFilter(decode(""), fn, filter, request);
            }
            else {
                doFilter(decode(""), fn, filter, request);
            }
        }
        //*** next trail fields ***/
        for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++) {
            doFilter(decode(""), Schema.TRAIL_FIELDS[i], filter, request);
        }
        //*** next custom fields ***/
        for (int i = 1; i <= 60; i++) {
            String fn = new StringBuffer().append(decode("")).append(i).toString();
            if (project.getField(fn).isDateField()) {
                doDateFilter(decode(""), fn, filter, request,
                             dateTimeParser, null);
            }
            else if (project.getField(fn).isNumberField()) {
                doNumberFilter(decode(""), fn, filter, request);
            }
            else if (project.getField(fn).isTextAreaField()) {
                doFilter(decode(""), fn, filter, request);
            }
            else {
                doFilter(decode(""), fn, filter, request);
            }
        }
        //*** next closed state field ***/
        final String CLOSED = project.getClosedState();
        // A bad closed-state date is only logged, unlike the other date filters, whose
        // DateFormatException reaches the caller and aborts the request.
        try {
            doDateFilter(decode(""), filter, request, dateTimeParser, CLOSED);
        } catch (DateFormatException e) {
            Log.warn(e);
        }
        //*** finally text search  ***/
        doFilter(decode(""), decode(""),
                 filter, request);
    }

    // determine if the report that is being computed matches the
    // one computed previously
    private boolean updateLastReport(HttpSession session, String key, Map r) {
        // Returns true, and stores r under the key, when no earlier report exists or the maps
        // differ; returns false for an equal repeat, leaving the stored map as it was.
        boolean result = true;
        Map lastReport = SessionUtil.getLastReport(session, key);
        if (lastReport != null) {
            result = !lastReport.equals(r);
        }
        if (result) {
            //  remember this report
            SessionUtil.setLastReport(session, key, r);
        }
        return result;
    }

    // get integer parameter as a number, return 0 if not a valid number
    private int getIntParameter(HttpServletRequest request, final String NAME) {
        // Yields 0 for a missing or non-numeric value; for example "abc" and an absent parameter
        // both give 0.
        int value = 0;
        String text = request.getParameter(NAME);
        if (text != null) {
            try {
                value = Integer.parseInt(text);
            } catch (Exception ex) {
            }
        }
        return value;
    }

    // XOR every character with a rolling five-value key
    private static String decode(String text) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // applying the same function twice returns the input; an empty input yields an empty
        // result.
        char[] chars = text.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
