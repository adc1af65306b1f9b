package jdkopener;

import java.io.IOException;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Build tool, used for compiling only: writes a copy of the running JDK's classes (signatures
 * only) in which classes, nested classes, fields and methods are public, so that
 * the container host layer compiles against the members its VM lets it reach at run time
 * (valvirel.host.zones.MagicAccessorTransformer). Protected methods that can be overridden stay protected, so that the
 * layer's overrides keep their access; final and static ones are opened.
 *
 * The stand-ins of stubs/host-vm (what the layer's custom VM adds to the class library, and the
 * JDK 8 types that JDK 17 no longer has) are compiled and merged in: a stand-in of a JDK class
 * adds the members that the JDK class lacks and gives the access of the methods it declares,
 * any other stand-in is copied as it is.
 *
 * Beside the folder it writes the javac options that compile Java 11 source against it (the
 * host jar's Java11/ folder): javac takes no boot class path there, so every system module is
 * patched with the folder and each package exported.
 *
 * Arguments: the output folder, then the stand-ins' source folder.
 */
public class OpenJdk {

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        Map<String, byte[]> standIns = compile(Paths.get(args[1]), out.resolveSibling(out.getFileName() + "-stand-ins"));
        FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
        try (Stream<Path> modules = Files.list(jrt.getPath("/modules"))) {
            for (Path module : (Iterable<Path>) modules::iterator) {
                try (Stream<Path> files = Files.walk(module)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = module.relativize(file).toString();
                        if (!name.endsWith(".class") || name.endsWith("module-info.class")) {
                            continue;
                        }
                        Path target = out.resolve(name);
                        Files.createDirectories(target.getParent());
                        Files.write(target, open(Files.readAllBytes(file), standIns.remove(name)));
                    }
                }
            }
        }
        Set<String> packages = new HashSet<>();
        List<String> java11 = new ArrayList<>();
        for (ModuleReference module : ModuleFinder.ofSystem().findAll()) {
            ModuleDescriptor descriptor = module.descriptor();
            java11.add("--patch-module " + descriptor.name() + "=" + out);
            for (String pkg : descriptor.packages()) {
                packages.add(pkg);
                java11.add("--add-exports " + descriptor.name() + "/" + pkg + "=ALL-UNNAMED");
            }
        }
        for (Map.Entry<String, byte[]> standIn : standIns.entrySet()) {
            if (standIn.getKey().startsWith("valvirel/")) {
                continue; // the project's own type that a stand-in names: its source takes its place
            }
            Path target = out.resolve(standIn.getKey());
            Files.createDirectories(target.getParent());
            Files.write(target, standIn.getValue());
            String pkg = target.getParent().toString().substring(out.toString().length() + 1).replace('/', '.');
            if (packages.add(pkg)) {
                java11.add("--add-exports java.base/" + pkg + "=ALL-UNNAMED");
            }
        }
        Files.write(out.resolveSibling(out.getFileName() + ".java11.args"), java11);
    }

    static Map<String, byte[]> compile(Path sources, Path classes) throws IOException {
        if (!Files.isDirectory(sources)) {
            return new HashMap<>();
        }
        List<String> args = new ArrayList<>(List.of("-source", "8", "-target", "8", "-nowarn", "-XDignore.symbol.file", "-d", classes.toString()));
        try (Stream<Path> files = Files.walk(sources)) {
            args.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList()));
        }
        if (args.size() == 8) {
            return new HashMap<>();
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IOException("stand-ins in " + sources + " do not compile");
        }
        Map<String, byte[]> standIns = new HashMap<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (file.toString().endsWith(".class")) {
                    standIns.put(classes.relativize(file).toString(), Files.readAllBytes(file));
                }
            }
        }
        return standIns;
    }

    static int opened(int access) {
        return access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC;
    }

    static byte[] open(byte[] classFile, byte[] standIn) {
        ClassWriter writer = new ClassWriter(0);
        Set<String> members = new HashSet<>();
        Map<String, Integer> standInAccess = new HashMap<>();
        if (standIn != null) {
            new ClassReader(standIn).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    standInAccess.put(name + descriptor, access);
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                super.visit(version, opened(access), name, signature, superName, interfaces);
            }

            @Override
            public void visitInnerClass(String name, String outerName, String innerName, int access) {
                super.visitInnerClass(name, outerName, innerName, opened(access));
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                members.add(name);
                return super.visitField(opened(access), name, descriptor, signature, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                members.add(name + descriptor);
                // a protected method that can be overridden stays protected
                boolean keep = (access & Opcodes.ACC_PROTECTED) != 0 && (access & (Opcodes.ACC_FINAL | Opcodes.ACC_STATIC)) == 0 || name.equals("<clinit>");
                // a stand-in that declares the method gives its access (that of the custom VM's library)
                access = standInAccess.getOrDefault(name + descriptor, keep ? access : opened(access));
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }

            @Override
            public void visitEnd() {
                if (standIn != null) {
                    // the stand-in's members that the JDK class lacks
                    new ClassReader(standIn).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                            return members.add(name) ? writer.visitField(access, name, descriptor, signature, value) : null;
                        }

                        @Override
                        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                            return members.add(name + descriptor) ? writer.visitMethod(access, name, descriptor, signature, exceptions) : null;
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
                super.visitEnd();
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return writer.toByteArray();
    }
}
