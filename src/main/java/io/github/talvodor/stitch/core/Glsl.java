package io.github.talvodor.stitch.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A small tokenizer and token-level editor for GLSL. */
public final class Glsl {
  public enum Kind { IDENT, NUMBER, PUNCT, SPACE, COMMENT, DIRECTIVE }

  /** One lexical token. Concatenating every token's text restores the source exactly. */
  public record Token(Kind kind, String text) {
    boolean is(String s) {
      // Only names and punctuation match, so a comment or number with the same text never does.
      return (kind == Kind.PUNCT || kind == Kind.IDENT) && text.equals(s);
    }

    boolean blank() {
      return kind == Kind.SPACE || kind == Kind.COMMENT;
    }
  }

  private Glsl() {
  }

  /** Breaks GLSL into tokens. Punctuation is split into one token per character. */
  public static List<Token> tokens(String text) {
    var out = new ArrayList<Token>();
    int i = 0;
    int n = text.length();
    // A "#" is only a directive at the start of a line; elsewhere it is punctuation.
    boolean lineStart = true;
    while (i < n) {
      char c = text.charAt(i);
      int start = i;
      if (c == '#' && lineStart) {
        while (i < n && text.charAt(i) != '\n') {
          // A backslash right before the newline continues the directive onto the next line, so
          // "#define A \" and the line after it form one token. The "\r\n" line ending is handled
          // too.
          if (text.charAt(i) == '\\' && i + 1 < n && text.charAt(i + 1) == '\n') {
            i += 2;
          } else if (text.charAt(i) == '\\' && i + 2 < n
              && text.charAt(i + 1) == '\r' && text.charAt(i + 2) == '\n') {
            i += 3;
          } else {
            i++;
          }
        }
        out.add(new Token(Kind.DIRECTIVE, text.substring(start, i)));
      } else if (Character.isWhitespace(c)) {
        while (i < n && Character.isWhitespace(text.charAt(i))) {
          if (text.charAt(i) == '\n') {
            lineStart = true;
          }
          i++;
        }
        out.add(new Token(Kind.SPACE, text.substring(start, i)));
      } else {
        lineStart = false;
        if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
          while (i < n && text.charAt(i) != '\n') {
            i++;
          }
          out.add(new Token(Kind.COMMENT, text.substring(start, i)));
        } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
          int end = text.indexOf("*/", i + 2);
          // An unclosed block comment runs to the end of the text.
          i = end < 0 ? n : end + 2;
          out.add(new Token(Kind.COMMENT, text.substring(start, i)));
        } else if (Character.isLetter(c) || c == '_') {
          while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
            i++;
          }
          out.add(new Token(Kind.IDENT, text.substring(start, i)));
        } else if (Character.isDigit(c) || (c == '.' && i + 1 < n
            && Character.isDigit(text.charAt(i + 1)))) {
          while (i < n) {
            char d = text.charAt(i);
            // Letters are consumed as part of the number, so suffixes and hex digits stay in one
            // token, as in "1.5f" or "0xFFu".
            if (Character.isLetterOrDigit(d) || d == '.') {
              i++;
            } else if ((d == '+' || d == '-') && (text.charAt(i - 1) == 'e'
                || text.charAt(i - 1) == 'E') && !text.substring(start, i).startsWith("0x")) {
              // An exponent sign, as in "1.0e-3", but not in a hex literal, where 'e' is a digit.
              i++;
            } else {
              break;
            }
          }
          out.add(new Token(Kind.NUMBER, text.substring(start, i)));
        } else {
          i++;
          out.add(new Token(Kind.PUNCT, text.substring(start, i)));
        }
      }
    }
    return out;
  }

  /**
   * Inverse of tokens(): join(tokens(s)) equals s, because every character of s lands in exactly
   * one token.
   */
  public static String join(List<Token> tokens) {
    var out = new StringBuilder();
    for (Token t : tokens) {
      out.append(t.text());
    }
    return out.toString();
  }

  /** Next non-blank index at or after {@code i}, or -1. */
  static int next(List<Token> tokens, int i) {
    for (int j = i; j < tokens.size(); j++) {
      if (!tokens.get(j).blank()) {
        return j;
      }
    }
    return -1;
  }

  /** Previous non-blank index before {@code i}, or -1. */
  static int previous(List<Token> tokens, int i) {
    for (int j = i - 1; j >= 0; j--) {
      if (!tokens.get(j).blank()) {
        return j;
      }
    }
    return -1;
  }

  /** Index of the bracket closing the one at {@code open}, or -1 when unbalanced. */
  static int closing(List<Token> tokens, int open) {
    String o = tokens.get(open).text();
    // Any bracket other than '(' or '[' is treated as '{'. Depth counts only this bracket kind,
    // and the opening token itself raises it to 1.
    String c = o.equals("(") ? ")" : o.equals("[") ? "]" : "}";
    int depth = 0;
    for (int j = open; j < tokens.size(); j++) {
      Token t = tokens.get(j);
      if (t.is(o)) {
        depth++;
      } else if (t.is(c) && --depth == 0) {
        return j;
      }
    }
    return -1;
  }

  /** A top-level statement, ended by ';' or by a body's '}'. */
  record Statement(int start, int end, int bodyOpen, int bodyClose) {
  }

  /**
   * Splits the top level into statements, where end is the inclusive index of the ending ';' or
   * '}'. Bodies are skipped whole through closing(), so a ';' inside a function never ends a
   * top-level statement. An unclosed '{' throws IllegalArgumentException.
   */
  static List<Statement> statements(List<Token> tokens) {
    var out = new ArrayList<Statement>();
    int i = 0;
    while (i < tokens.size()) {
      int start = next(tokens, i);
      if (start < 0) {
        break;
      }
      // A directive between statements is not a statement of its own.
      if (tokens.get(start).kind() == Kind.DIRECTIVE) {
        i = start + 1;
        continue;
      }
      int j = start;
      int parens = 0;
      int end = -1;
      int bodyOpen = -1;
      int bodyClose = -1;
      boolean parameters = false; // True once the statement has had a '('.
      while (j < tokens.size()) {
        Token t = tokens.get(j);
        // A directive inside a statement is skipped without ending it.
        if (t.kind() == Kind.DIRECTIVE) {
          j++;
          continue;
        }
        if (t.is("(")) {
          parens++;
          parameters = true;
        } else if (t.is(")")) {
          parens--;
        } else if (t.is("{") && parens == 0) {
          bodyOpen = j;
          bodyClose = closing(tokens, j);
          if (bodyClose < 0) {
            throw new IllegalArgumentException("a '{' isn't closed");
          }
          // What follows the body decides where the statement ends.
          int after = next(tokens, bodyClose + 1);
          // previous() finds a token here because a '(' was already seen before this '{'.
          if (parameters && tokens.get(previous(tokens, j)).is(")")) {
            end = bodyClose; // A function definition: nothing can follow it.
            break;
          } else if (after >= 0 && tokens.get(after).is(";")) {
            end = after; // The ';' right after the body ends the declaration.
            break;
          } else if (after >= 0 && tokens.get(after).kind() == Kind.IDENT) {
            // A name follows the body, as in "uniform Block { ... } data;", so the statement runs
            // to the next ';'.
            int semi = after;
            while (semi < tokens.size() && !tokens.get(semi).is(";")) {
              semi++;
            }
            end = semi;
            break;
          }
          // Otherwise the body's '}' ends the statement.
          end = bodyClose;
          break;
        } else if (t.is(";") && parens == 0) {
          end = j;
          break;
        }
        j++;
      }
      if (end < 0) {
        // The source ends mid-statement; keep the statements found so far.
        return out;
      }
      out.add(new Statement(start, end, bodyOpen, bodyClose));
      // The next statement starts after this one's last token.
      i = end + 1;
    }
    return out;
  }

  /** Names a top-level declaration introduces. */
  public static Set<String> declared(List<Token> tokens) {
    var names = new LinkedHashSet<String>();
    // The same identifier appears once per overload, but is kept only once.
    for (Token t : tokens) {
      if (t.kind() == Kind.DIRECTIVE) {
        // A macro or a function-like macro declares a name as well.
        String[] words = t.text().substring(1).trim().split("[\\s(]+");
        if (words.length > 1 && words[0].equals("define")) {
          names.add(words[1]);
        }
      }
    }
    for (Statement s : statements(tokens)) {
      // A statement's start is already non-blank, so first equals it.
      int first = next(tokens, s.start());
      // Only the struct's own name counts; its member names are not top-level declarations.
      if (tokens.get(first).is("struct")) {
        int name = next(tokens, first + 1);
        if (name >= 0 && tokens.get(name).kind() == Kind.IDENT) {
          names.add(tokens.get(name).text());
        }
        continue;
      }
      if (tokens.get(first).is("precision")) {
        continue; // "precision highp float;" declares no name.
      }
      // A function's name comes directly before the first '(' of its statement.
      int limit = s.bodyOpen() >= 0 ? s.bodyOpen() : s.end();
      for (int j = s.start(); j < limit; j++) {
        if (tokens.get(j).is("(")) {
          int name = previous(tokens, j);
          // A definition has a body; a prototype must have the shape "type name(". A qualifier's
          // '(', as in "layout(std140) uniform Block { ... }", starts no function.
          if ((s.bodyOpen() >= 0 || isFunctionPrototype(tokens, s.start(), j))
              && !QUALIFIERS.contains(tokens.get(name).text())) {
            names.add(tokens.get(name).text());
            // Marks the statement as a function, so the declarator scan below is skipped.
            limit = -1;
          }
          break;
        } else if (tokens.get(j).is("=") || tokens.get(j).is("[")) {
          // An initializer or an array size comes first, so this is no function.
          break;
        }
      }
      // A statement with a body adds at most its function name. The instance name in "uniform
      // Block { ... } data;" is not collected.
      if (limit < 0 || s.bodyOpen() >= 0) {
        continue;
      }
      // "float a = f(x), b;" declares 'b' after the initializer's call. Names precede the '=' and
      // the next ',', at bracket depth zero.
      int depth = 0;
      int lastIdent = -1;
      boolean named = false;
      for (int j = s.start(); j <= s.end(); j++) {
        Token t = tokens.get(j);
        if (t.is("(") || t.is("[")) {
          // A '(' or '[' ends a name, so "a[3][2]" declares only 'a'; a qualifier's '(', as in
          // "layout(location = 0)", ends none.
          if (depth == 0 && !named && lastIdent >= 0
              && !QUALIFIERS.contains(tokens.get(lastIdent).text())) {
            names.add(tokens.get(lastIdent).text());
            named = true;
          }
          depth++;
        } else if (t.is(")") || t.is("]")) {
          depth--;
        } else if (depth == 0 && (t.is("=") || t.is(",") || t.is(";"))) {
          if (!named && lastIdent >= 0 && !QUALIFIERS.contains(tokens.get(lastIdent).text())) {
            names.add(tokens.get(lastIdent).text());
          }
          // After '=' no name is added until a depth-zero ',' resets the flag. In "float a = f(x),
          // b;" the 'f' is never taken as a name.
          named = t.is("="); // Everything after '=' belongs to the initializer.
          if (t.is(",")) {
            named = false; // The ',' starts the next declarator's name.
          }
        } else if (depth == 0 && t.kind() == Kind.IDENT) {
          lastIdent = j;
        }
      }
    }
    return names;
  }

  /**
   * Identifiers that are never taken as a declared name, even where they stand in a name's
   * position.
   */
  private static final Set<String> QUALIFIERS = Set.of("const", "uniform", "in", "out", "inout",
      "attribute", "varying", "flat", "smooth", "noperspective", "centroid", "highp", "mediump",
      "lowp", "precision", "layout", "invariant", "struct");

  /**
   * Whether only identifiers, at least two of them, come before the '(', as in "type name(...)".
   */
  private static boolean isFunctionPrototype(List<Token> tokens, int start, int paren) {
    // "vec4 f(" passes with two identifiers. "f(" alone and "vec4 a = f(" do not.
    int count = 0;
    for (int j = start; j < paren; j++) {
      if (tokens.get(j).kind() == Kind.IDENT) {
        count++;
      } else if (!tokens.get(j).blank()) {
        return false;
      }
    }
    return count >= 2;
  }

  /**
   * Renames identifiers in place, including inside preprocessor directives ("defined(foo)" and
   * macro names are a reference too).
   */
  public static void rename(List<Token> tokens, Map<String, String> names) {
    for (int i = 0; i < tokens.size(); i++) {
      Token t = tokens.get(i);
      // A name after a '.' selects a field, so it is no reference to a declared name.
      int before = previous(tokens, i);
      if (t.kind() == Kind.IDENT && names.containsKey(t.text())
          && (before < 0 || !tokens.get(before).is("."))) {
        // Tokens are only replaced, never added or removed, so indices taken from statements()
        // before the rename stay valid.
        tokens.set(i, new Token(Kind.IDENT, names.get(t.text())));
      } else if (t.kind() == Kind.DIRECTIVE) {
        tokens.set(i, new Token(Kind.DIRECTIVE, renameWords(t.text(), names)));
      }
    }
  }

  /** Renames whole words in preprocessor text without touching other words. */
  private static String renameWords(String line, Map<String, String> names) {
    var out = new StringBuilder();
    int i = 0;
    while (i < line.length()) {
      char c = line.charAt(i);
      if (!Character.isLetter(c) && c != '_') {
        out.append(c);
        i++;
        continue;
      }
      int s = i;
      while (i < line.length() && (Character.isLetterOrDigit(line.charAt(i))
          || line.charAt(i) == '_')) {
        i++;
      }
      String word = line.substring(s, i);
      out.append(names.getOrDefault(word, word));
    }
    return out.toString();
  }

  /** Token indices of the first main()'s body braces, or null. */
  public static int[] main(List<Token> tokens) {
    for (Statement s : statements(tokens)) {
      if (s.bodyOpen() < 0) {
        continue;
      }
      for (int j = s.start(); j < s.bodyOpen(); j++) {
        if (tokens.get(j).is("main")) {
          int open = next(tokens, j + 1);
          if (open >= 0 && tokens.get(open).is("(")) {
            return new int[]{s.bodyOpen(), s.bodyClose()};
          }
        }
      }
    }
    return null;
  }

  static boolean isInput(List<Token> tokens, Statement s) {
    if (s.bodyOpen() >= 0) {
      return false;
    }
    int depth = 0;
    for (int j = s.start(); j <= s.end(); j++) {
      Token t = tokens.get(j);
      // Parentheses are tracked so the 'in' of "void f(in float x);" doesn't count, while
      // "layout(location = 0) in vec3 p;" does.
      if (t.is("(")) {
        depth++;
      } else if (t.is(")")) {
        depth--;
      } else if (depth == 0 && (t.is("in") || t.is("attribute"))) {
        return true;
      }
    }
    return false;
  }

  static List<int[]> inputs(List<Token> tokens) {
    var out = new ArrayList<int[]>();
    for (Statement s : statements(tokens)) {
      if (isInput(tokens, s)) {
        // Both indices are inclusive, as statements() gives them.
        out.add(new int[]{s.start(), s.end()});
      }
    }
    return out;
  }

  /** A call's parts, as token indices: name, '(', the first ',', and ')'. */
  public record Call(int name, int open, int comma, int close) {
  }

  /**
   * Calls to one of {@code functions} whose first argument is {@code sampler} followed by a ','.
   */
  public static List<Call> calls(List<Token> tokens, Set<String> functions, String sampler) {
    var out = new ArrayList<Call>();
    for (int i = 0; i < tokens.size(); i++) {
      Token t = tokens.get(i);
      if (t.kind() != Kind.IDENT || !functions.contains(t.text())) {
        continue;
      }
      int open = next(tokens, i + 1);
      if (open < 0 || !tokens.get(open).is("(")) {
        continue;
      }
      int close = closing(tokens, open);
      if (close < 0) {
        continue;
      }
      int arg = next(tokens, open + 1);
      if (arg < 0 || !tokens.get(arg).is(sampler)) {
        continue;
      }
      int comma = next(tokens, arg + 1);
      // With sampler "tex", "texture(tex, uv)" matches. "texture(tex)" and "texture(tex.x, uv)" do
      // not.
      if (comma >= 0 && tokens.get(comma).is(",")) {
        out.add(new Call(i, open, comma, close));
      }
    }
    return out;
  }

  /** Whether a statement names {@code name} after a "uniform" qualifier. */
  public static boolean declaresUniform(List<Token> tokens, String name) {
    for (Statement s : statements(tokens)) {
      boolean uniform = false;
      for (int j = s.start(); j <= s.end(); j++) {
        Token t = tokens.get(j);
        // Any later token in the same statement matches, so a uniform's type or a block member's
        // name counts as well.
        if (t.is("uniform")) {
          uniform = true;
        } else if (uniform && t.is(name)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Highest "location = n" across inputs and outputs; -1 when none. */
  public static int highestLocation(List<Token> tokens) {
    int highest = -1;
    for (int i = 0; i < tokens.size(); i++) {
      if (!tokens.get(i).is("location")) {
        continue;
      }
      int eq = next(tokens, i + 1);
      int value = eq < 0 ? -1 : next(tokens, eq + 1);
      if (value < 0 || !tokens.get(eq).is("=")
          || tokens.get(value).kind() != Kind.NUMBER) {
        continue;
      }
      // Count the location only when the rest of the declaration is an 'in' or an 'out'.
      boolean varying = false;
      // The scan stops at the next ';', or at the end of the tokens when none follows. So
      // "layout(location = 2) uniform ..." is not counted.
      for (int j = value; j < tokens.size() && !tokens.get(j).is(";"); j++) {
        if (tokens.get(j).is("in") || tokens.get(j).is("out")) {
          varying = true;
        }
      }
      if (varying) {
        // Only decimal text parses here. A location written as "0x2" or "2u" makes parseInt throw
        // NumberFormatException.
        highest = Math.max(highest, Integer.parseInt(tokens.get(value).text()));
      }
    }
    return highest;
  }
}
