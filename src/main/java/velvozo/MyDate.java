/*
 * Holds one instant in a Calendar, set by parsing a string against fixed patterns, from a Date, or
 * from now. valueOf packs the date into a yyyymmdd integer, which toString prints. Unparseable
 * strings leave the epoch, which isGood reports as false.
 */
package velvozo;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

/**
This date class knows how to work with backwards dates
and a variety of formats.
 */
public class MyDate  {
    private Calendar cal = Calendar.getInstance();

    public MyDate setCal(String rawdate){
        // Patterns are tried in order and the first that parses wins, so "20111031" matches
        // "yyyyMMdd".
        final String[] parsePats = { "MM/dd/yyyy", "dd-MMM-yyyy",
            "yyyyMMdd", "MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "MMM dd, yyyy", "MMMMMMMMM yyyy" };

        Date dt;
        try {
            dt =  DateUtils.parseDate(rawdate, parsePats);
            cal.setTime(dt);
        } catch (Exception e) {
            // unparseable dates become the epoch, see isGood()
            cal.setTimeInMillis(0);
        }
        return(this);
    }

    public MyDate(String rawdate) {
       // A null string means now, not the epoch.
       if(rawdate == null){
           cal.setTime(new Date());
       } else {
           setCal(rawdate);
       }
    }

    public MyDate() {
        cal.setTime(new Date());
    }

    public MyDate(java.util.Date d){
        cal.setTime(d);
    }

    public Date getDate(){
        return(cal.getTime());
    }

    public static Date getDate(String s){
        return( (new MyDate(s)).getDate());
    }

    public static String getStrDate(Date d){
        MyDate md = new MyDate(d);
        return(md.toString());
    }

    public boolean isGood(){
        // Dates before the epoch also read as not good, not only the failed-parse marker.
        return cal.getTimeInMillis() > 0;
    }

    public String toString(){
        String s = "" + valueOf();
        return s;
    }

    public int valueOf(){
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from zero; 25 Dec 2011 gives 2011*10000 + 12*100 + 25 = 20111225.
        month++;
        if (year < 100) year += 2000;
        return(year * 10000  + month * 100 + day);
    }

    public static void main(String[] args){
        if (args.length == 0){
            System.exit(1);
        }
        MyDate md = new MyDate(args[0]);

        System.out.println(" date is '" + md + "'");
        // setCal changes md itself and returns it, so each line prints the newly set date.
        System.out.println(" xmas is '" + md.setCal("25-dec-2011") + "'");
        System.out.println(" halloween '" + md.setCal("20111031") + "'");
    }
}
