package com.normenix.bean;

  public class Holiday$Day {

    private final Holiday holiday;

    public Holiday$Day(Holiday holiday, int year, int month, int day) {
      super();
      this.holiday = holiday;
      this.year = year;
      this.month = month;
      this.day = day;
    }

    public int getYear() {
      return year;
    }

    public int getMonth() {
      return month;
    }

    public int getDay() {
      return day;
    }

    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      final Holiday$Day d = (Holiday$Day) obj;
      if (year != d.year) return false;
      if (month != d.month) return false;
      if (day != d.day) return false;
      return true;
    }

    public int hashCode() {
      return 1000 * year + 100 * month + day;
    }
    private int year;
    private int month;
    private int day;

  }
