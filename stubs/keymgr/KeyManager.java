// Stand-in for the product's key manager (keymgr.jar), which can't be had here.
// It is a licence tool, so it refuses every key: it names the file it was given and exits non-zero.
public class KeyManager {
    public static void main(String[] args) {
        String file = args.length > 1 ? args[1] : "(none)";
        System.err.println("keymgr stand-in: refused license file " + file);
        System.exit(1);
    }
}
