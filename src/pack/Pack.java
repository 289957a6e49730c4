import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: turns each text source src/data/NAME.txt into the resource archive NAME that
 * GameScreen.loadResourceFile reads (s32 total length, s32 entry count, s32 absolute offsets,
 * then the entries), written big-endian into the output folder.
 *
 * Source lines ('#' starts a comment line):
 *   @N [directive]   starts entry N (ascending; skipped numbers become empty entries)
 *   int|short|byte V ...   appends values; V is decimal, 0x hex, F:E for the packed id F<<16|E,
 *                          or X*K for K copies of X
 *   utf TEXT         appends TEXT as DataOutputStream.writeUTF does
 *   file PATH        appends the bytes of PATH (relative to the source folder)
 *   include PATH     reads the directives of another text file into the current entry
 * In an l0_ archive, "@N TEXT" makes entry N the string TEXT.
 */
public class Pack {

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : src.listFiles()) {
            String name = f.getName();
            if (!name.endsWith(".txt") || !(name.startsWith("r") || name.startsWith("l0_"))) {
                continue;
            }
            name = name.substring(0, name.length() - 4);
            List<ByteArrayOutputStream> entries = new ArrayList<>();
            read(f, src, name.startsWith("l0_"), entries);
            int count = entries.size();
            int offset = 8 + 4 * count;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(body);
            int total = offset;
            for (ByteArrayOutputStream e : entries) {
                total += e.size();
            }
            header.writeInt(total);
            header.writeInt(count);
            for (ByteArrayOutputStream e : entries) {
                header.writeInt(offset);
                offset += e.size();
            }
            for (ByteArrayOutputStream e : entries) {
                e.writeTo(body);
            }
            try (FileOutputStream o = new FileOutputStream(new File(out, name))) {
                body.writeTo(o);
            }
        }
    }

    static void read(File f, File dir, boolean strings, List<ByteArrayOutputStream> entries) throws IOException {
        int lineNo = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            try {
                if (t.startsWith("@")) {
                    int sp = t.indexOf(' ');
                    int n = Integer.parseInt(sp < 0 ? t.substring(1) : t.substring(1, sp));
                    if (n < entries.size()) {
                        throw new IOException("entry " + n + " out of order");
                    }
                    while (entries.size() <= n) {
                        entries.add(new ByteArrayOutputStream());
                    }
                    if (sp < 0) {
                        continue;
                    }
                    t = strings ? "utf " + t.substring(sp + 1) : t.substring(sp + 1).trim();
                }
                directive(t, dir, entries.get(entries.size() - 1), entries, strings);
            } catch (RuntimeException | IOException e) {
                throw new IOException(f + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
    }

    static void directive(String t, File dir, ByteArrayOutputStream entry, List<ByteArrayOutputStream> entries, boolean strings) throws IOException {
        DataOutputStream out = new DataOutputStream(entry);
        int sp = t.indexOf(' ');
        String op = sp < 0 ? t : t.substring(0, sp);
        String rest = sp < 0 ? "" : t.substring(sp + 1);
        if (op.equals("utf")) {
            out.writeUTF(rest);
        } else if (op.equals("file")) {
            out.write(Files.readAllBytes(new File(dir, rest.trim()).toPath()));
        } else if (op.equals("include")) {
            File inc = new File(dir, rest.trim());
            for (String line : Files.readAllLines(inc.toPath(), StandardCharsets.UTF_8)) {
                String s = line.trim();
                if (!s.isEmpty() && !s.startsWith("#")) {
                    directive(s, inc.getParentFile(), entry, entries, strings);
                }
            }
        } else {
            for (String token : rest.trim().split("\\s+")) {
                if (token.isEmpty()) {
                    continue;
                }
                int star = token.indexOf('*');
                int copies = star < 0 ? 1 : Integer.parseInt(token.substring(star + 1));
                int value = value(star < 0 ? token : token.substring(0, star));
                for (int i = 0; i < copies; i++) {
                    if (op.equals("int")) {
                        out.writeInt(value);
                    } else if (op.equals("short")) {
                        out.writeShort(value);
                    } else if (op.equals("byte")) {
                        out.writeByte(value);
                    } else {
                        throw new IOException("unknown directive " + op);
                    }
                }
            }
        }
    }

    static int value(String token) {
        int colon = token.indexOf(':');
        if (colon > 0) {
            return value(token.substring(0, colon)) << 16 | value(token.substring(colon + 1));
        }
        if (token.startsWith("0x") || token.startsWith("-0x")) {
            boolean neg = token.startsWith("-");
            long v = Long.parseLong(token.substring(neg ? 3 : 2), 16);
            return (int) (neg ? -v : v);
        }
        return Integer.parseInt(token);
    }
}
