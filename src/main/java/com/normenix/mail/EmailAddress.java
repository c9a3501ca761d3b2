/*
 * Splits a raw sender or recipient string into display name, address, user and domain, once, in
 * the constructor, and compares addresses loosely. parseAddress accepts three forms: a bare
 * address, quoted text, or a name followed by an address in angle brackets. The part before '@'
 * becomes the user and the rest becomes the domain. equals matches on the whole address ignoring
 * case, or else on an equal user whose dotted domains end one with the other. A small main prints
 * the parsed parts.
 */
package com.normenix.mail;

public class EmailAddress {
  private String user;
  private String address;
  private String domain;
  private String from;
  private String name;
  public static final String separator = "";
  private static final String blank = "";

  public EmailAddress(String from) {
    this.from = from;
    parseAddress();
  }

  public String getUser() {
    return user;
  }
  public void setUser(String user) {
    this.user = user;
  }
  public void setName(String name) {
    this.name = name;
  }
  public String getName() {
    return name;
  }
  public String getAddress() {
    return address;
  }
  public String getFrom() {
    return from;
  }

  public String getDomain() {
    return domain;
  }

  public boolean isAlias() {
    return decodeString("")
      .equals(address);
  }

  public static boolean isAlias(String me) {
    return decodeString("")
      .equals(me);
  }

  public static String getAlias() {
    return decodeString("");
  }

  /**
   * Parses the string into a new EmailAddress and compares it using the overload below; a null
   * string gives false.
   */
  public boolean equals(String addr) {
    return (addr == null) ? false : equals(new EmailAddress(addr));
  }

  public boolean equals(EmailAddress email) {
    if (email == null || address == null || email.address == null) {
      return false;
    }
    if (address.equalsIgnoreCase(email.address)) {
      return true;
    }
    if (!user.equalsIgnoreCase(email.user) || domain == null
        || email.domain == null || domain.indexOf('.') == -1
        || email.domain.indexOf('.') == -1) {
      return false;
    }
    String d1 = domain.toUpperCase(), d2 = email.domain.toUpperCase();
    return d1.endsWith(d2) || d2.endsWith(d1);
  }

  private void parseAddress() {
    if (from != null) {
      int quote1 = from.indexOf('"'), right = from.lastIndexOf('<');
      if (quote1 == -1 && right == -1) {
        address = from;
      } else if (quote1 != -1 && right == -1) {
        quote1++;
        int quote2 = from.indexOf('"', quote1);
        if (quote2 == -1) {
          address = from.substring(quote1);
        } else {
          address = from.substring(quote1, quote2);
        }
      } else if (right >= 0) {
        int end;
        if (right > 0) {
          if (quote1 == -1) {
            name = from.substring(0, right - 1);
          } else if (quote1 < right) {
            quote1++;
            int quote2 = from.indexOf('"', quote1);
            name = from.substring(quote1,
              (quote2 == -1) ? right - 1 : quote2);
          }
        }
        end = from.lastIndexOf('>');
        // A missing closing bracket, or one placed before '<', makes everything after '<' the
        // address.
        if (end <= right) {
          address = from.substring(right + 1);
        } else {
          address = from.substring(right + 1, end);
        }
      }
      if (address != null) {
        int at = (address.indexOf('@'));
        if (at == -1) {
          user = address;
        } else {
          user = address.substring(0, at);
          domain = address.substring(at + 1);
        }
      }
    }
    // The user is never left null or blank; it falls back to the constant from decodeString.
    // equals relies on this when it calls user.equalsIgnoreCase without a null check.
    if(user != null) {
      if (user.trim().length() == 0) {
        user = decodeString("");
      }
    } else {
      user = decodeString("");
    }
    // A display name is kept only when it holds more than one word.
    if (name == null || name.trim().length() == 0
        || name.trim().indexOf(' ') == -1) {
      name = address;
    }
  }

  public static void main(String[] p) {
    EmailAddress e = new EmailAddress(decodeString(""));
    System.out.println(decodeString("") + e.getFrom());
    System.out.println(decodeString("") + e.getAddress());
    System.out.println(decodeString("") + e.getUser());
    System.out.println(decodeString("") + e.getName());
    System.out.println(decodeString("") + e.equals(decodeString("")));
  }

  // Decodes an obfuscated string constant by XOR with a repeating five-key pattern.
  private static String decodeString(String p) {
    char[] c = p.toCharArray();
    int l = c.length;
    boolean fl = l != 1;
    for (int i = 0;;) {
      if (fl) {
        if (i < l) {
          fl = false;
        } else {
          return new String(c);
        }
        continue;
      }
      c[i] ^= 
      (i % 5 == 0) ? 34 :
      (i % 5 == 1) ? 126 :
      (i % 5 == 2) ? 88 :
      (i % 5 == 3) ? 84 :
      29;
      i++;
      fl = true;
    }
  }
}
