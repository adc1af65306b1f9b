/*
 * Normalizes a Windows-style path: every separator becomes the main slash, runs of separators
 * collapse to one, and a trailing separator is dropped, with appends going through the taint-aware
 * trampoline. The public normalize scans for the first spot that needs work and returns the input
 * unchanged if it finds none. Otherwise it passes the length of the part already known to be
 * normal to the private normalize, which copies that part and rebuilds the rest, calling
 * normalizePrefix first when no prefix can be reused.
 */
package valvirel.core.java.io;

import valvirel.core.trampolines.FastStringBuilderTrampoline;

public class WinNTFileSystemWithTaintPropagation {
  private WinNTFileSystemWithTaintPropagation() {
  }

  public static String normalize(String path) {
    int n = path.length();
    char slash = WinNTFileSystemRI.slash;
    char altSlash = WinNTFileSystemRI.altSlash;
    char prev = 0;

    for (int i = 0; i < n; i++) {
      char c = path.charAt(i);
      if (c == altSlash) {
        // Backing up one when the previous char was a slash keeps that slash inside the run being
        // collapsed.
        return normalize(path, n, (prev == slash) ? (i - 1): i);
      }

      // i > 1 leaves a doubled slash at indexes 0-1 alone, since normalizePrefix keeps that
      // two-slash start. Example: "a//b" stops here at i=2 and is rebuilt as a, one slash, b.
      if ((c == slash) && (prev == slash) && (i > 1)) {
        return normalize(path, n, i - 1);
      }

      if ((c == ':') && (i > 1)) {
        return normalize(path, n, 0);
      }

      prev = c;
    }

    if (prev == slash) {
      return normalize(path, n, n - 1);
    }

    return path;
  }
  
  private static String normalize(String path, int n, int prefixLength) {
    if (n == 0) {
      return path;
    }

    // A prefix shorter than 3 is redone from scratch, so a drive letter or leading slashes go
    // through normalizePrefix. Example: "C:/" arrives here with 2 and ends as C: plus one slash,
    // through the sl == 2 case below.
    if (prefixLength < 3) {
      prefixLength = 0;
    }

    int src = prefixLength;
    StringBuilder sb = new StringBuilder(n);

    char slash = WinNTFileSystemRI.slash;

    if (prefixLength == 0) {
      src = normalizePrefix(path, n, sb);
    } else {
      FastStringBuilderTrampoline.append_String(sb, path, 0, prefixLength);
    }

    while (src < n) {
      char c = path.charAt(src++);

      if (WinNTFileSystemRI.isSlash(c)) {
        while ((src < n) && WinNTFileSystemRI.isSlash(path.charAt(src))) {
          src++;
        }

        if (src == n) {
          int sl = sb.length();
          if ((sl == 2) && (sb.charAt(1) == ':'))
            FastStringBuilderTrampoline.append_char(sb, slash);
          else if (sl == 0)
            FastStringBuilderTrampoline.append_char(sb, slash);
          else if ((sl == 1) && 
            (WinNTFileSystemRI.isSlash(sb.charAt(0)))) {
            FastStringBuilderTrampoline.append_StringBuilder(sb, sb, 0, 1);
          }
          break;
        }

        FastStringBuilderTrampoline.append_char(sb, slash);
      } else {
        // copy the character as a one-char range of the source string
        FastStringBuilderTrampoline.append_String(sb, path, src - 1, src);
      }
    }

    return FastStringBuilderTrampoline.toString(sb);
  }

  private static int normalizePrefix(String path, int n, StringBuilder sb) {
    int src;
    for (src = 0; (src < n) && WinNTFileSystemRI.isSlash(path.charAt(src)); src++);

    if (((n - src >= 2) && (WinNTFileSystemRI.isLetter(path.charAt(src))) && (path.charAt(src + 1) == ':'))) {
      FastStringBuilderTrampoline.append_String(sb, path, src, src + 2);
      src += 2;
    } else {
       src = 0;
       // Two leading slashes: write one separator and return 1, so the main loop turns the second into a
       // separator and a two-slash start remains.
       if ((n >= 2) && 
         (WinNTFileSystemRI.isSlash(path.charAt(0))) && 
         (WinNTFileSystemRI.isSlash(path.charAt(1)))) {
         src = 1;
         FastStringBuilderTrampoline.append_char(sb, WinNTFileSystemRI.slash);
       }
    }

    return src;
  }
}
