package com.normenix.persistence;

import com.normenix.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;

/**
 * SQLExpr builds IN() expressions on a column. Long value lists are split into batches of at most
 * 254 values, each batch getting its own IN() on a separate line. <br>
 * The make() methods find the expression on the column that contains a given marker in a query,
 * up to the next closing parenthesis, and replace it with a newly built IN() expression.
 */
public class SQLExpr {

   protected static final String emptyPrefix = "";

   protected static final int maxListSize = 3000;

   private static final int batchSize = 254;

   private String columnName;

   private static final String orSeparator = System.getProperty(decodeString(""));

   /**
    * @param columnName the column the expressions are built on
    */
   public SQLExpr(final String columnName) {
      this.columnName = columnName;
   }

   /**
    * Builds the IN() expression for numeric values.
    *
    * @param values the values
    * @return the expression, or null when there are no values
    */
   public String IN(final int[] values) {
      String rv = null;

      if (values == null || values.length == 0) {
         return null;
      } else {
         int nBatches = 1 + values.length / batchSize;
         StringBuffer pList = null;
         StringBuffer sb = null;
         for (int i = 0; i < nBatches; i++) {
            pList = null;
            int first = i * batchSize;
            int last = first + batchSize;
            if (last > values.length) {
               last = values.length;
            }
            for (int j = first; j < last; j++) {
               if (pList == null) {
                  pList = new StringBuffer();
               } else {
                  pList.append(',');
               }
               pList.append(values[j]);
            }
            if (pList != null) {
               if (sb == null) {
                  sb = new StringBuffer(emptyPrefix).append(this.columnName).append(decodeString("")).append(pList).append(')');
               } else {
                  sb.append(orSeparator).append(decodeString("")).append(this.columnName).append(decodeString("")).append(pList).append(')');
               }
            }
         }
         if (sb != null) {
            sb.append(')');
            rv = sb.toString();
         }
      }
      return rv;
   }

   /**
    * Builds the IN() expression for string values, quoted for the database.
    *
    * @param strList the values
    * @return the expression, or null when there are no values
    */
   public String IN(final String[] strList) {
      String rv = null;

      if (strList == null || strList.length == 0) {
         return null;
      } else {
         final DatabaseMap map = DatabaseMap.getMap();
         int nBatches = 1 + strList.length / batchSize;
         StringBuffer pList = null;
         StringBuffer sb = null;
         for (int i = 0; i < nBatches; i++) {

            pList = null;

            int first = i * batchSize;
            int last = first + batchSize;
            if (last > strList.length) {
               last = strList.length;
            }
            for (int j = first; j < last; j++) {
               if (pList == null) {
                  pList = new StringBuffer();
               } else {
                  pList.append(',');
               }
               pList.append(map.makeStr(strList[j]));
            }
            if (pList != null) {
               if (sb == null) {
                  sb = new StringBuffer(emptyPrefix).append(this.columnName).append(decodeString("")).append(pList).append(')');
               } else {
                  sb.append(orSeparator).append(decodeString("")).append(this.columnName).append(decodeString("")).append(pList).append(')');
               }
            }
         }
         if (sb != null) {
            sb.append(')');
            rv = sb.toString();
         }
      }
      return rv;
   }

   /**
    * Builds the IN() expression for the values of a collection, written as they are.
    *
    * @param val the values
    * @return the expression, or null when there are no values
    */
   public String IN(final Collection val) {
      String rv = null;

      if (val == null || val.isEmpty()) {
         return null;
      } else {
         int nBatches = 1 + val.size() / batchSize;
         StringBuffer pList = null;
         StringBuffer sb = null;
         final Iterator iterate = val.iterator();

         for (int i = 0; i < nBatches; i++) {

           pList = null;

           for(int j=0; j< batchSize; j++)
              if( iterate.hasNext() ) {
                if (pList == null) {
                   pList = new StringBuffer();
                } else {
                   pList.append(',');
                }
                pList.append(iterate.next());
              }

            if (pList != null) {
               if (sb == null) {
                  sb = new StringBuffer(emptyPrefix).append(this.columnName).append(decodeString("")).append(pList).append(')');
               } else {
                  sb.append(orSeparator).append(decodeString("")).append(this.columnName).append(decodeString("")).append(pList).append(')');
               }
            }
         }
         if (sb != null) {
            sb.append(')');
            rv = sb.toString();
         }
      }
      return rv;
   }

   /**
    * Builds the IN() expression for a collection of strings, quoted for the database.
    *
    * @param val the values
    * @return the expression, or null when there are no values
    */
   public String INString(final Collection val) {
      String rv = null;

      if (val == null || val.isEmpty()) {
         return null;
      } else {
         final DatabaseMap map = DatabaseMap.getMap();

         int nBatches = 1 + val.size() / batchSize;
         StringBuffer pList = null;
         StringBuffer sb = null;
         final Iterator iterate = val.iterator();

         for (int i = 0; i < nBatches; i++) {

           pList = null;

           for(int j=0; j< batchSize; j++)
              if( iterate.hasNext() ) {
                if (pList == null) {
                   pList = new StringBuffer();
                } else {
                   pList.append(',');
                }
                pList.append(map.makeStr((String)iterate.next()));
              }

            if (pList != null) {
               if (sb == null) {
                  sb = new StringBuffer(emptyPrefix).append(this.columnName).append(decodeString("")).append(pList).append(')');
               } else {
                  sb.append(orSeparator).append(decodeString("")).append(this.columnName).append(decodeString("")).append(pList).append(')');
               }
            }
         }
         if (sb != null) {
            sb.append(')');
            rv = sb.toString();
         }
      }
      return rv;
   }

   /**
    * Replaces the expression around the marker with the IN() expression for the values.
    *
    * @param query the query template
    * @param toReplace the marker inside the expression to replace
    * @param values the values
    * @return the resulting query
    */
   public String make(final String query, final String toReplace, final int[] values) {

      final int p1 = query.indexOf(toReplace);
      final int p2 = query.lastIndexOf(this.columnName, p1);
      final int p3 = query.indexOf(')', p1) + 1;

      final String subquery = query.substring(p2, p3);

      final String q1 = com.normenix.util.StringUtil.replace(query, subquery, IN(values));
      return q1;
   }

   /**
    * Replaces the expression around the marker with the IN() expression for the values.
    *
    * @param query the query template
    * @param toReplace the marker inside the expression to replace
    * @param values the values
    * @return the resulting query
    */
   public String make(final String query, final String toReplace, final String[] values) {

      final int p1 = query.indexOf(toReplace);
      final int p2 = query.lastIndexOf(this.columnName, p1);
      final int p3 = query.indexOf(')', p1) + 1;
      final String subquery = query.substring(p2, p3);

      final String q1 = com.normenix.util.StringUtil.replace(query, subquery, IN(values));
      return q1;
   }

   /**
    * Replaces the expression around the marker with the IN() expression for the values.
    *
    * @param query the query template
    * @param toReplace the marker inside the expression to replace
    * @param values the values
    * @return the resulting query
    */
   public String make(final String query, final String toReplace, final Collection values) {

      final int p1 = query.indexOf(toReplace);
      final int p2 = query.lastIndexOf(this.columnName, p1);
      final int p3 = query.indexOf(')', p1) + 1;
      final String subquery = query.substring(p2, p3);

      final String q1 = com.normenix.util.StringUtil.replace(query, subquery, IN(values));
      return q1;
   }

   /**
    * Replaces the expression around the marker with the IN() expression for the string values.
    *
    * @param query the query template
    * @param toReplace the marker inside the expression to replace
    * @param values the string values
    * @return the resulting query
    */
   public String makeString(final String query, final String toReplace, final Collection values) {

      final int p1 = query.indexOf(toReplace);
      final int p2 = query.lastIndexOf(this.columnName, p1);
      final int p3 = query.indexOf(')', p1) + 1;
      final String subquery = query.substring(p2, p3);

      final String q1 = com.normenix.util.StringUtil.replace(query, subquery, INString(values));
      return q1;
   }

   /**
    * Joins the quoted strings of a collection with commas.
    *
    * @param val the strings
    * @return the list, or null when there are no values
    */
   public static String stringIN(final Collection val){

      if (val == null || val.isEmpty()) {
         return null;
      } else {
         StringBuffer rv = null;
         final DatabaseMap map = DatabaseMap.getMap();

         final Iterator it = val.iterator();
         while(it.hasNext()){
            if (rv == null) {
               rv = new StringBuffer();
            } else {
               rv.append(',');
            }
            rv.append(  map.makeStr( (String)it.next() )  );
         }
         return (rv != null) ? rv.toString() : null;
      }
   }

   /**
    * Joins the values of a collection with commas.
    *
    * @param val the values
    * @return the list, or null when there are no values
    */
   public static String numberIN( final Collection val ){
              if( val == null || val.isEmpty() )
                 return null;

              else {
                 StringBuffer rv = null;
                 final Iterator it = val.iterator();
                 while( it.hasNext() ){
                    if( rv == null )
                       rv = new StringBuffer();
                     else
                       rv.append(',');

                    rv.append( it.next() );
                 }
                 return (rv != null) ? rv.toString() : null;
              }
   }

   public static void main(final String args[]) {

      SQLExpr c;

      c = new SQLExpr(decodeString(""));

      final int i[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

      final String query = c.IN(i);

      System.out.println(query);

   }

   // XORs each character with a key that repeats every five characters.
   private static String decodeString(String inputString)
   {
      char[] stringBuff = inputString.toCharArray();
      int stringLen = stringBuff.length;
      int stringNum = 0;
      while (stringNum < stringLen) {
         int key;
         switch (stringNum % 5) {
            case 0:
               key = 36;
               break;
            case 1:
               key = 57;
               break;
            case 2:
               key = 48;
               break;
            case 3:
               key = 88;
               break;
            default:
               key = 41;
         }
         stringBuff[stringNum] = (char) (stringBuff[stringNum] ^ key);
         stringNum++;
      }
      return new String(stringBuff);
   }
}
