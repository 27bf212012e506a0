/*
 * Holds one SPICE statement as a command letter, a key and a list of tokens. The word-array
 * constructor takes the command and the key from the first two words. The reader constructor skips
 * comments and control characters, joins a first line with any following lines starting with "+",
 * and then resets the reader to where the next statement begins. The accessors return tokens raw,
 * upper-cased or as normalized numbers, where normalizeNumber applies the scale-suffix tables.
 */
package com.mivalio.em.io;

import com.mivalio.api.server.Variables;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

import java.io.BufferedReader;
import java.io.IOException;

public class Statement implements SpiceConstants
{
  /**
   * First letter of the statement; it stays null when the reader held no statement, which
   * isNoCommand reports.
   */
  protected String command;
  /**
   * Command plus first token upper-cased, e.g. "R1"; null for statements of unknown type.
   */
  protected String key;
  protected boolean fromReader;
  protected Variables vars;
  private FlStringList tokens;

  /**
   * Needs at least two words: {"r","1","a","b"} gives command "R", key "R1" and tokens a, b.
   */
  public Statement(String[] words)
  {
    this.tokens = new FlStringList(words);
    this.command = this.tokens.remove(0).toUpperCase();
    this.key = (this.command + this.tokens.remove(0).toUpperCase());

    this.fromReader = false;
    this.vars = new Variables();
  }

  public Statement(BufferedReader reader, SpiceImport spiceImport)
    throws IOException
  {
    this.tokens = new FlStringList();
    this.fromReader = true;

    int ch = 0;

    String text = "";
    this.command = null;

    // The mark is set before each character, so a character that starts the next statement can be
    // pushed back with reset.
    reader.mark(16);

    while ((ch = reader.read()) >= 0)
    {
      // control characters are skipped without moving the mark
      if (ch < 32)
        continue;
      String letter = String.valueOf((char)ch);

      if (FlStringUtil.contains(commentMarkers, letter))
      {
        // A comment marker drops the rest of its line.
        reader.readLine();
      }
      else if (!FlStringUtil.contains(delimiters, letter))
      {
        // A second letter other than "+" begins the next statement: the reader is reset to just
        // before it and reading stops.
        if ((this.command != null) && (!letter.equals("+")))
        {
          reader.reset();
          break;
        }
        if (!letter.equals("+")) this.command = letter;

        String line = reader.readLine();
        if (line == null) line = "";
        // A statement letter needs text directly after it; an empty rest or one starting with a
        // delimiter is a syntax error, whereas "+" lines may be empty.
        if ((line.length() == 0 || FlStringUtil.contains(delimiters, line.substring(0, 1))) && (!letter.equals("+")))
        {
          throw new IOException(new StringBuffer().append("Syntax_error_in_statement_x#").append(letter).append(line).toString());
        }
        // Parentheses and tabs become spaces, and text from the second comment marker onward is
        // cut.
        line = FlStringUtil.strReplace(FlStringUtil.strReplace(FlStringUtil.strReplace(line.trim(), "(", " "), ")", " "), "\t", " ");
        int commentIndex = line.indexOf(commentMarkers[1]);
        line = line.substring(0, commentIndex < 0 ? line.length() : commentIndex);

        // Splits on double quotes: even parts are split into words and odd parts, the quoted text,
        // stay one token, e.g. a "b c" d gives a, b c, d.
        String[] parts = FlStringUtil.strSplit(line, '"');
        for (int i = 0; i < parts.length; i++)
        {
          if (i % 2 == 0) this.tokens.addAll(FlStringUtil.strSplit(parts[i])); else {
            this.tokens.add(parts[i]);
          }
        }
        if (!letter.equals("+")) {
          // "_" statements are keyed by the letter alone, others by letter plus first token, which
          // is taken off the tokens, e.g. "R" and "1" give "R1"; unknown letters leave the key null.
          if (isCommand("_"))
          {
            this.key = this.command;
          }
          else
          {
            if ((!isKnownCommand()) && (!isCommand(".")))
            {
              spiceImport.println(new StringBuffer().append("Ignoring_unknown_SPICE_command_in_statement_x#").append(letter).append(line).toString());
            }
            else this.key = (this.command + this.tokens.remove(0).toUpperCase());
          }
        } else if (this.command == null)
          throw new IOException(new StringBuffer().append("Syntax_error_in_statement_x#").append(letter).append(line).toString());
      }
      reader.mark(16);
    }
    this.vars = new Variables();
  }

  public boolean isNoCommand()
  {
    return this.command == null;
  }

  public String getCommand()
  {
    return this.command;
  }

  public String getKey() {
    return this.key;
  }

  public boolean isCommand(String value) {
    // Throws if no command was read, so callers must check isNoCommand first.
    return this.command.equals(value);
  }

  public boolean isKnownCommand() {
    return FlStringUtil.contains(elementLetters, this.command);
  }

  public int tokenCount() {
    return this.tokens.size();
  }

  public String getToken(int index) {
    return this.tokens.item(index);
  }

  public String getTokenUpper(int index) {
    return this.tokens.item(index).toUpperCase();
  }

  public String getNormalizedToken(int index) {
    return normalizeNumber(this.tokens.item(index));
  }

  /**
   * Peels trailing non-digits off as a suffix and parses the rest; e.g. "1e3" gives "1000.0" and
   * "abc" gives null. Otherwise the lower-cased suffix is matched by prefix against the scale
   * suffix list, searched from the end. A match gives its unit, otherwise the first suffix letter
   * is used, and a scale factor row with that unit multiplies the number. An unknown unit returns
   * the number unscaled.
   */
  public String normalizeNumber(String value) {
    String suffix = "";
    while ((value.length() > 0) && (!Character.isDigit(value.charAt(value.length() - 1)))) {
      suffix = value.substring(value.length() - 1) + suffix;
      value = value.substring(0, value.length() - 1);
    }
    double number;
    try
    {
      number = Double.parseDouble(value);
    }
    catch (Exception e) {
      return null;
    }

    if (suffix.length() == 0) {
      return String.valueOf(number);
    }
    suffix = suffix.toLowerCase();
    int i = scaleSuffixes[0].length - 1;
    while ((i >= 0) && (!suffix.startsWith(scaleSuffixes[0][i]))) i--;
    String unit;
    if (i >= 0) {
      unit = scaleSuffixes[1][i];
    }
    else {
      unit = suffix.substring(0, 1);
    }
    int j;
    for (j = 0; (j < scaleFactors.length) && (!unit.equals(((String[])scaleFactors[j][1])[0])); j++);
    if (j < scaleFactors.length) {
      return String.valueOf(number * ((Double)scaleFactors[j][2]).doubleValue());
    }
    return String.valueOf(number);
  }

  /**
   * "w=2" gives {"W", "2.0"} and "5" gives {"#", "5"}; a split into any other number of parts is
   * returned unchanged.
   */
  public String[] getAssignment(int index)
  {
    String[] parts = FlStringUtil.strSplit(this.tokens.item(index), '=');

    if (parts.length == 2) {
      parts[0] = parts[0].toUpperCase();
      parts[1] = normalizeNumber(parts[1]);
    } else if (parts.length == 1) {
      parts = new String[] { "#", parts[0] };
    }

    return parts;
  }

  public static int deviceNr(String name) { return FlStringUtil.indexOf(elementLetters, name); }
}
