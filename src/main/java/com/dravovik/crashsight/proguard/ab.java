/*
 * Produces a 16-byte file id, written as 32 lowercase hex characters, for the file at a path. The
 * static a(String) runs the steps in order, each needing the last one's result: aa.a on the path,
 * ac built from two values of that result, ac.a for a map of named sections, then the private a()
 * that fills buildId. Any step that reports failure leaves buildId null, and that null is
 * returned.
 */
package com.dravovik.crashsight.proguard;

import java.util.HashMap;

public final class ab
{
  private String filePath;
  private long b;
  private long c;
  private String buildId;
  private HashMap<String, af> sections;
  
  public static String a(String libPath)
  {
    ab elfReader = new ab(libPath);
    aa elfHeaderParser = aa.a(elfReader.filePath);
    if (elfHeaderParser == null)
    {
      q.d("Failed to parse elf header");
      return elfReader.buildId;
    }
    // These two values only feed the ac constructor below.
    elfReader.b = elfHeaderParser.a();
    elfReader.c = elfHeaderParser.b();
    ac sectionTableParser = new ac(elfReader.filePath, elfReader.b, elfReader.c);
    elfReader.sections = sectionTableParser.a(elfHeaderParser.c(), elfHeaderParser.d(), elfHeaderParser.e());
    if (elfReader.sections == null)
    {
      q.d("Failed to parse section table");
      return elfReader.buildId;
    }
    // A failed id read still returns buildId, which then stays null.
    boolean idRead = elfReader.a();
    if (!idRead) {
      q.d("Failed to parse UUID of ELF file");
    }
    return elfReader.buildId;
  }
  
  private ab(String elfFilePath)
  {
    this.filePath = null;
    this.b = 0L;
    this.c = 0L;
    this.buildId = null;
    this.sections = null;
    this.filePath = elfFilePath;
  }
  
  private boolean a()
  {
    if (this.sections == null) {
      return false;
    }
    z elfFileReader = null;
    try
    {
      elfFileReader = new z(this.filePath);
      byte[] uuid = new byte[16];
      
      af buildIdNote = this.sections.get(".note.gnu.build-id");
      if (buildIdNote == null)
      {
        // No build-id note: derive the id by XOR-folding the start of the .text section
        af textSection = this.sections.get(".text");
        if (textSection == null) {
          return false;
        }
        // Rounds of 16 reads run until the count reaches 4096, or the section size if that is
        // smaller, so a 100-byte section takes 7 rounds (112 reads) and any section above 4096
        // takes 256.
        long maxLength = 4096L;
        long sectionSize = textSection.b();
        if (sectionSize <= 4096L) {
          maxLength = textSection.b();
        }
        elfFileReader.b(textSection.a());
        for (long i = 0L; i < maxLength; i += 16L) {
          for (int j = 0; j < 16; j++) {
            uuid[j] = ((byte)(uuid[j] ^ elfFileReader.b()));
          }
        }
      }
      else
      {
        elfFileReader.b(buildIdNote.a());
        
        long nameSize = elfFileReader.d();
        
        long descSize = elfFileReader.d();
        
        long type = elfFileReader.d();
        if (3L != type)
        {
          q.c("GNU note type is not GNU_NOTE_TYPE_BUILD_ID(3).");
          return false;
        }
        // the note name is padded to a 4-byte boundary
        elfFileReader.b(nameSize + 3L & ~3L);
        // A descriptor longer than 16 bytes has its excess passed to b first; for example, 20
        // bytes gives 4.
        if (descSize > 16L) {
          elfFileReader.b(descSize - 16L);
        }
        boolean read = elfFileReader.a(uuid);
        if (!read)
        {
          return false;
        }
      }
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < 16; i++)
      {
        // Masking with 0xFF turns negative bytes into 0 to 255, and the '0' pad keeps two
        // characters per byte, so 0x0A gives "0a" and -1 gives "ff".
        int code = uuid[i] & 0xFF;
        if (code < 16) {
          builder.append('0');
        }
        builder.append(Integer.toHexString(code));
      }
      this.buildId = builder.toString();
      return true;
    }
    catch (Exception e)
    {
      q.d(e.getMessage());
    }
    finally
    {
      // Runs on every exit, including the early returns, for any reader that was created.
      if (elfFileReader != null) {
        elfFileReader.a();
      }
    }
    return false;
  }
}
