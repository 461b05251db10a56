/*
 * Masks password values in named fields and in free text such as query strings, appending the
 * masked text to the given buffer.
 */
package teltabex.applib.api;

public class SensitiveDataMasker implements SensitiveFilter {

  public static final SensitiveDataMasker INSTANCE = new SensitiveDataMasker();

  @Override
  public boolean redactField(StringBuilder writer, String fieldName, String text) {
    // The attrs field holds free text, so it is scanned for password assignments instead of being
    // masked whole.
    if (fieldName.equals("attrs")) {
      return redactText(writer, text);
    }
    // Matches pass, password and any name ending in Password, such as adminPassword; other fields
    // return false and append nothing.
    if (fieldName.equals("pass") || fieldName.equals("password") || fieldName.endsWith("Password")) {
      writer.append("***");
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean redactText(StringBuilder writer, String text) {
    int size = text.length();
    int start = 0;

    int index = 0;
    searchPassword:
    for (;;) {
      // Anchors on "ass" and checks one character back, so both pass and password start at
      // index-1; keywordRest then moves past the keyword.
      index = text.indexOf("ass", index);
      if (index < 0) {
        break;
      }

      int keywordRest;
      if (text.startsWith("password", index-1) || text.startsWith("Password", index-1)) {
        keywordRest = 7;
      } else if (text.startsWith("pass", index-1)) {
        keywordRest = 3;
      } else {
        index += 3;
        continue searchPassword;
      }
      index += keywordRest;

      char ch = (index == size) ? '\0' : text.charAt(index);
      // Only a keyword followed directly by '=' is masked; otherwise scanning resumes after it.
      if (ch == '=') {
        index++;

        String termChars = "&\n\r";
        String rev = "}'";

        // Copies everything since the last masked value, including the key and '=', so
        // "a&pass=secret&b=1" becomes "a&pass=***&b=1".
        writer.append(text, start, index);
        writer.append("***");

        int valuePos = index;
        int nEnd = 0;
        for (;;) {
          if (index == size) {
            break;
          }

          char c = text.charAt(index);
          // The value ends at &, CR, LF or the end of the text.
          if (termChars.indexOf(c) >= 0) {
            break;
          }

          int revPos = rev.indexOf(c);
          // Remembers the last } or ' seen. After one, the scan stops once more than five value
          // characters have been passed, and that character is echoed back, followed by '*' if
          // anything came after it.
          if (revPos >= 0) {
            nEnd = index;
          }

          if (nEnd != 0 && index - valuePos > 5) {
            break;
          }

          index++;
        }

        if (nEnd != 0 && index > nEnd) {
          writer.append(text.charAt(nEnd));
          if (index > nEnd+1) {
            writer.append('*');
          }
        }

        start = index;
      }
    }

    // start stays 0 only when nothing was masked, and then the buffer is left untouched.
    if (start == 0) {
      return false;
    } else {
      writer.append(text, start, size);
      return true;
    }
  }

}
