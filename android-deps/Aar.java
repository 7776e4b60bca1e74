// Unpacks AARs, which Maven's unpacking refuses ("No such archiver: 'aar'"); the JDK runs this file
// as it is (java Aar.java ...).
//   java Aar.java classes <dir of *.aar> <out>  merges each AAR's classes.jar and libs/*.jar into <out>
//   java Aar.java res <dir of *.aar> <out>      extracts each AAR's AndroidManifest.xml and res/ into <out>/<aar name>/
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

public class Aar {
    public static void main(String[] args) throws IOException {
        boolean classes = args[0].equals("classes");
        Path in = Paths.get(args[1]), out = Paths.get(args[2]);
        List<Path> aars;
        try (Stream<Path> s = Files.walk(in)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            Path dir = classes ? out : out.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (classes && (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar"))) {
                        ZipInputStream jar = new ZipInputStream(zin);
                        for (ZipEntry j; (j = jar.getNextEntry()) != null; ) {
                            if (!j.isDirectory() && !j.getName().equals("META-INF/MANIFEST.MF")) copy(jar, within(out, j.getName()));
                        }
                    } else if (!classes && !e.isDirectory() && (n.equals("AndroidManifest.xml") || n.startsWith("res/"))) {
                        copy(zin, within(dir, n));
                    }
                }
            }
        }
        System.out.println("Aar " + args[0] + ": " + aars.size() + " AARs into " + out);
    }

    private static Path within(Path base, String name) throws IOException {
        Path p = base.resolve(name).normalize();
        if (!p.startsWith(base.normalize())) throw new IOException("Entry outside target directory: " + name);
        return p;
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
