package com.velsator.staticrecomp.launcher;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher's content, read from the asset port.json, plus the optional
 * build.json next to it. File paths resolve through the placeholders
 * {storage} (external storage plus app.storage), {files} (app-specific
 * external storage) and {private} (app-internal).
 */
final class Spec {

    /**
     * One entry of "renderers.modes". Fields keep their parsed values; only originalFormats is
     * reassigned later, when the textures section is read.
     */
    static final class Mode {
        String id, kind, title;
        Object description;
        int vulkan, gles;
        boolean maintenance1;
        final List<String> aliases = new ArrayList<>();
        /** The mode's texture-cache setting: "" derives it (see {@link #readsCache}),
         *  "read" makes the mode read the cache. */
        String textureCache = "";
        final List<String> vulkanRequires = new ArrayList<>();
        List<String> originalFormats = TextureFormats.DXT;
        int minSdk = 0, adrenoMin = 0, adrenoMax = 0;
        /** The mode's driver setting, "" by default. */
        String driver = "";
        /** Whether the mode needs BC textures; unset in port.json, a
         *  version-probed mode does not. */
        boolean needsBC = true;
        /** The Vulkan probe flavor: {@code "version"} marks a version-probed
         *  mode; panvk modes without a probe count as version-probed too. */
        String probe = "";
        /** The option key that enables the mode ("" for none). */
        String option = "";
        /** The mode's render libraries. */
        List<String> libraries = new ArrayList<>();

        boolean readsCache() {
            // An explicit setting wins. Unset, non-Vulkan modes read the cache,
            // Vulkan modes only when version-probed and not needing BC.
            if (!textureCache.isEmpty())
                return "read".equals(textureCache);
            return !vulkanKind() || (versionProbe() && !needsBC);
        }

        /**
         * Only the Vulkan kinds can be version-probed, so a gles mode with probe "version" still
         * returns false.
         */
        boolean versionProbe() {
            return vulkanKind() && ("version".equals(probe)
                    || ("panvk".equals(kind) && probe.isEmpty()));
        }

        /** The driver-library key: turnip and panvk keep their kind, every
         *  other kind is "stock". */
        String driverKey() {
            return "turnip".equals(kind) || "panvk".equals(kind) ? kind : "stock";
        }

        /** Whether the mode's kind is a Vulkan one. */
        boolean vulkanKind() {
            return "vulkan".equals(kind) || "turnip".equals(kind)
                    || "panvk".equals(kind);
        }
    }

    /**
     * One entry of a distribution's "parts". The constructor rejects a part whose "required" list
     * is empty, so marker always has a default.
     */
    static final class Part {
        String id, folder, marker, folderGroup = "";
        Object title, folderTitle;
        boolean fixed, mount;
        List<String> required = new ArrayList<>();
        /** Globs that identify the part's content ("needed"). */
        List<Glob> needed = new ArrayList<>();
        /** "userFolders" as listed in port.json; a null value is kept as null. */
        Map<String, Object> userFolders = new LinkedHashMap<>();
    }

    /**
     * One entry of "distributions". It has at least one part, and renderers is never empty while
     * any mode exists.
     */
    static final class Distribution {
        String id, version, activity;
        Object title;
        List<String> textureFormats;
        /** The distribution's own theme values, or null. */
        JSONObject theme;
        /** Whether the distribution has an intro, and whether it is on by default. */
        boolean intro, introDefault;
        List<Part> parts = new ArrayList<>();
        List<String> renderers = new ArrayList<>();
        /** Renderers that keep the original textures: they never read the cache
         *  for this distribution. */
        List<String> originalTextureRenderers = new ArrayList<>();

        /**
         * First part with this id, or null.
         */
        Part part(String id) {
            for (Part part : parts)
                if (part.id.equals(id))
                    return part;
            return null;
        }

        /** Whether the mode reads the texture cache here: every mode that reads,
         *  minus the original-texture renderers. */
        boolean readsCache(Mode mode) {
            return mode.readsCache() && !originalTextureRenderers.contains(mode.id);
        }
    }

    /**
     * One entry of "options". value is always a string: absent defaults become "", and other JSON
     * values become their string form, e.g. true gives "true" and 2 gives "2".
     */
    static final class Option {
        String key, type, extra, value;
        int defaultMinRamGiB;
        /** Whether the option is limited to arm64. */
        boolean arm64Only;
        /** True when this option is a renderer setting. */
        boolean rendererSetting;
        Object title, hint, offer;
        List<String> choices = new ArrayList<>();
        List<Object> choiceTitles = new ArrayList<>();
        /** The ids this option is limited to; empty = everywhere. */
        List<String> only = new ArrayList<>();
    }

    static final class Category {
        String id, part;
        Object title, hint;
        List<Glob> globs = new ArrayList<>();
    }

    static final class Folder {
        String path;
        Object title, hint;
    }

    static final class License {
        final String path;
        final Object title;

        License(String path, Object title) {
            this.path = path;
            this.title = title;
        }
    }

    static final String ASSET = "launcher/port.json";
    /** The optional build asset next to the spec. Its absence is not an error. */
    static final String BUILD_ASSET = "launcher/build.json";

    /** Parsed once, then served from memory. */
    private static Spec loaded;

    final JSONObject json;
    /** The optional build data, {} when the asset is missing. */
    final JSONObject build;
    final String label, storage;
    /** The port's repository path on GitHub, or "" for none. */
    final String github;
    /** The GitHub repositories (owner/name) the launcher offers Turnip drivers from. */
    final List<String> turnipRepositories = new ArrayList<>();
    final Object title, subtitle;
    final String logTag;
    final boolean allFilesAccess, localNetwork, updates, autoLaunch;
    /** False skips the game-mode notice (app.gameModeNotice). */
    final boolean hyperosNotice;
    /** The performance overlay, off by default. */
    final boolean performanceHud;
    /** The GOG installer setting, "" without one. */
    final String gogInstaller;
    final String hooks;
    /** Folder shortcuts from port.json "folders". */
    final List<Folder> folders = new ArrayList<>();
    /** The port's theme values, {} when absent. */
    final JSONObject theme;
    /** Optional hint texts (port.json "hints": {gameFiles, options}), null when
     *  not given. */
    final Object gameFilesHint, optionsHint;
    /** The game's texture format list; a distribution's "textureFormats" overrides it. */
    final List<String> textureFormats = new ArrayList<>();
    /** The ETC2 and ASTC format lists, TextureFormats' defaults when not given. */
    final List<String> etc2Formats = new ArrayList<>(), astcFormats = new ArrayList<>();
    /** True when port.json has a "textures" section. */
    final boolean textureSection;
    /** Whether texture conversion is required (textures.conversionRequired). */
    final boolean conversionRequired;
    /** The texture backend name, "" without one. */
    final String textureBackend;
    /** The optional hint of the textures section. */
    final Object textureHint;
    /** Whether the texture cache is kept separately (textures.separateCache). */
    final boolean separateTextureCache;
    final String defaultMode;
    /** The renderer failure window (renderers.failureWindowSeconds), 30 s by default. */
    final long rendererFailureWindowMs;

    final List<Distribution> distributions = new ArrayList<>();
    final List<Mode> modes = new ArrayList<>();
    /** The automatic mode chain (renderers.auto). */
    final List<String> autoModes = new ArrayList<>();
    /** The modes listed as verified (renderers.verified). */
    final List<String> verifiedModes = new ArrayList<>();
    final List<Option> options = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    /** The bundled licenses: a path plus an optional title. */
    final List<License> licenses = new ArrayList<>();

    /**
     * Throws JSONException when schema is not 1, app or app.label is missing, distributions is
     * missing or empty, or a distribution has no parts. Modes are read before distributions and
     * textures, because both later steps use the mode list.
     */
    Spec(JSONObject json, JSONObject build) throws JSONException {
        this.json = json;
        this.build = build;
        if (json.optInt("schema", 0) != 1)
            throw new JSONException("schema must be 1");
        JSONObject app = json.getJSONObject("app");
        label = app.getString("label");
        title = app.opt("title") != null ? app.opt("title") : label;
        subtitle = app.opt("subtitle");
        logTag = app.optString("logTag", "Launcher");
        storage = app.optString("storage", "");
        github = app.optString("github", "").trim();
        strings(app.optJSONArray("turnipRepositories"), turnipRepositories);
        hooks = app.optString("hooks", "");
        performanceHud = app.optBoolean("performanceHud", false);
        gogInstaller = app.optString("gogInstaller", "");
        allFilesAccess = app.optBoolean("allFilesAccess", true);
        localNetwork = app.optBoolean("localNetwork", false);
        // Without a repository there is nothing to update from.
        updates = app.optBoolean("updates", true) && !github.isEmpty();
        autoLaunch = app.optBoolean("autoLaunch", false);
        hyperosNotice = app.optBoolean("gameModeNotice", true);
        // languages is declared below the constructor, but its initializer still runs before this
        // body, so the list exists and is empty here.
        strings(app.optJSONArray("languages"), languages);
        if (languages.isEmpty())
            languages.add("en");
        JSONArray licensed = app.optJSONArray("licenses");
        // An entry is either an object with "path" and an optional "title", or a bare path string.
        for (int i = 0; licensed != null && i < licensed.length(); i++) {
            JSONObject entry = licensed.optJSONObject(i);
            if (entry != null)
                licenses.add(new License(entry.getString("path"), entry.opt("title")));
            else
                licenses.add(new License(licensed.getString(i), null));
        }
        // theme is never null: it is {} when "theme" is missing or is not an object.
        theme = json.optJSONObject("theme") != null ? json.optJSONObject("theme") : new JSONObject();
        JSONObject hints = json.optJSONObject("hints");
        gameFilesHint = hints != null ? hints.opt("gameFiles") : null;
        optionsHint = hints != null ? hints.opt("options") : null;

        JSONObject renderers = json.optJSONObject("renderers");
        if (renderers != null) {
            // A "renderers" section must carry a "modes" array, otherwise loading fails.
            JSONArray modeList = renderers.getJSONArray("modes");
            for (int i = 0; i < modeList.length(); ++i) {
                JSONObject m = modeList.getJSONObject(i);
                Mode mode = new Mode();
                mode.id = m.getString("id");
                mode.kind = m.optString("kind", "gles");
                strings(m.optJSONArray("aliases"), mode.aliases);
                mode.title = m.optString("title", mode.id);
                mode.description = m.opt("description");
                mode.vulkan = vulkanVersion(m.optString("vulkan", ""));
                String gl = m.optString("gles", "");
                // String.matches tests the whole string, so only "2.0" through "3.2" are accepted;
                // anything else leaves gles at 0.
                if (gl.matches("[23]\\.[012]"))
                    mode.gles = ((gl.charAt(0) - '0') << 16) | (gl.charAt(2) - '0');
                mode.textureCache = m.optString("textureCache", "");
                mode.maintenance1 = m.optBoolean("maintenance1", false);
                strings(m.optJSONArray("vulkanRequires"), mode.vulkanRequires);
                mode.minSdk = m.optInt("minSdk", 0);
                // "adreno": [min, max]
                JSONArray adreno = m.optJSONArray("adreno");
                if (adreno != null) {
                    // The array needs at least two entries; further entries are ignored.
                    mode.adrenoMin = adreno.getInt(0);
                    mode.adrenoMax = adreno.getInt(1);
                }
                mode.driver = m.optString("driver", "");
                // probe must be set before needsBC, because versionProbe() reads kind and probe.
                mode.probe = m.optString("probe", "");
                // Unset, a version-probed mode does not need BC.
                mode.needsBC = m.has("needsBC") ? m.optBoolean("needsBC", true)
                        : !mode.versionProbe();
                mode.option = m.optString("option", "");
                strings(m.optJSONArray("libraries"), mode.libraries);
                modes.add(mode);
            }
            // The default falls back to the first mode's id, or "" when there are no modes. It is
            // not checked against the mode list.
            defaultMode = renderers.optString("default", modes.isEmpty() ? "" : modes.get(0).id);
            strings(renderers.optJSONArray("auto"), autoModes);
            strings(renderers.optJSONArray("verified"), verifiedModes);
            // Negative values clamp to 0. The multiplication is done in long, so 45 gives 45000
            // ms.
            rendererFailureWindowMs = Math.max(0,
                    renderers.optInt("failureWindowSeconds", 30)) * 1000L;
        } else {
            defaultMode = "";
            rendererFailureWindowMs = 30_000L;
        }
        JSONArray distroList = json.getJSONArray("distributions");
        for (int i = 0; i < distroList.length(); ++i) {
            JSONObject distroJson = distroList.getJSONObject(i);
            Distribution distro = new Distribution();
            distro.id = distroJson.getString("id");
            // The distribution's own title, else the application label.
            distro.title = distroJson.opt("title") != null ? distroJson.opt("title") : label;
            distro.version = distroJson.optString("version", "");
            distro.activity = distroJson.getString("activity");
            // Per-distribution override of the texture formats (see {@link #formats});
            // a present but empty array stays empty.
            if (distroJson.has("textureFormats")) {
                distro.textureFormats = new ArrayList<>();
                strings(distroJson.getJSONArray("textureFormats"), distro.textureFormats);
            }
            distro.theme = distroJson.optJSONObject("theme");
            JSONObject intro = distroJson.optJSONObject("intro");
            distro.intro = intro != null;
            // An intro object without "default" counts as on by default.
            distro.introDefault = intro != null && intro.optBoolean("default", true);
            strings(distroJson.optJSONArray("renderers"), distro.renderers);
            strings(distroJson.optJSONArray("originalTextureRenderers"), distro.originalTextureRenderers);
            // modes is already complete at this point. An explicitly empty "renderers" array also
            // means every mode.
            if (distro.renderers.isEmpty())             // no renderer field = every mode
                for (Mode mode : modes)
                    distro.renderers.add(mode.id);
            JSONArray partList = distroJson.getJSONArray("parts");
            for (int j = 0; j < partList.length(); ++j) {
                JSONObject p = partList.getJSONObject(j);
                Part part = new Part();
                part.id = p.getString("id");
                part.title = p.opt("title") != null ? p.opt("title") : part.id;
                // Left unresolved here. resolve() expands the placeholder later, so a part "base"
                // gets "{storage}/base".
                part.folder = p.optString("folder", "{storage}/" + part.id);
                part.folderGroup = p.optString("folderGroup", "");
                // Defaults to the distribution title, which itself defaults to the app label.
                part.folderTitle = p.opt("folderTitle") != null ? p.opt("folderTitle") : distro.title;
                part.fixed = p.optBoolean("fixed", false);
                part.mount = p.optBoolean("mount", false);
                strings(p.optJSONArray("required"), part.required);
                if (part.required.isEmpty())
                    throw new JSONException(distro.id + "/" + part.id + ": required is empty");
                // The marker defaults to the first required entry.
                part.marker = p.optString("marker", part.required.get(0));
                List<String> needed = new ArrayList<>();
                strings(p.optJSONArray("needed"), needed);
                for (String pattern : needed)
                    part.needed.add(new Glob(pattern));
                JSONObject shared = p.optJSONObject("userFolders");
                if (shared != null)
                    for (Iterator<String> keys = shared.keys(); keys.hasNext();) {
                        String key = keys.next();
                        // isNull covers a JSON null, which is stored as Java null rather than
                        // JSONObject.NULL.
                        part.userFolders.put(key, shared.isNull(key) ? null : shared.get(key));
                    }
                distro.parts.add(part);
            }
            if (distro.parts.isEmpty())
                throw new JSONException(distro.id + ": no parts");
            distributions.add(distro);
        }
        // At least one distribution is required.
        if (distributions.isEmpty())
            throw new JSONException("no distributions");

        // Folder shortcuts: path plus optional title and hint.
        JSONArray folderList = json.optJSONArray("folders");
        for (int i = 0; folderList != null && i < folderList.length(); ++i) {
            JSONObject f = folderList.getJSONObject(i);
            Folder folder = new Folder();
            folder.path = f.getString("path");
            folder.title = f.opt("title");
            folder.hint = f.opt("hint");
            folders.add(folder);
        }

        // Options with their defaults resolved.
        JSONArray optionList = json.optJSONArray("options");
        for (int i = 0; optionList != null && i < optionList.length(); ++i) {
            JSONObject o = optionList.getJSONObject(i);
            Option option = new Option();
            option.key = o.getString("key");
            option.type = o.optString("type", "bool");
            Object value = o.opt("default") != null ? o.opt("default") : "";
            option.value = String.valueOf(value);
            option.defaultMinRamGiB = o.optInt("defaultMinRamGiB", 0);
            option.arm64Only = o.optBoolean("arm64Only", false);
            option.rendererSetting = o.optBoolean("rendererSetting", false);
            option.extra = o.optString("extra", "");
            option.title = o.opt("title") != null ? o.opt("title") : option.key;
            option.hint = o.opt("hint");
            option.offer = o.opt("offer");
            strings(o.optJSONArray("only"), option.only);
            JSONArray choices = o.optJSONArray("choices");
            for (int j = 0; choices != null && j < choices.length(); ++j) {
                JSONObject choice = choices.getJSONObject(j);
                option.choices.add(choice.getString("value"));
                // A choice without a title shows its value.
                option.choiceTitles.add(choice.opt("title") != null ? choice.opt("title") : choice.getString("value"));
            }
            options.add(option);
        }

        JSONObject cleanup = json.optJSONObject("cleanup");
        JSONArray cat = cleanup != null ? cleanup.optJSONArray("categories") : null;
        for (int i = 0; cat != null && i < cat.length(); ++i) {
            JSONObject c = cat.getJSONObject(i);
            Category category = new Category();
            category.id = c.getString("id");
            category.part = c.optString("part", "");
            category.title = c.opt("title") != null ? c.opt("title") : category.id;
            category.hint = c.opt("hint");
            List<String> paths = new ArrayList<>();
            // Every category must carry a "globs" array.
            strings(c.getJSONArray("globs"), paths);
            for (String path : paths)
                category.globs.add(new Glob(path));
            categories.add(category);
        }

        JSONObject textures = json.optJSONObject("textures");
        textureSection = textures != null;
        textureBackend = textures != null ? textures.optString("backend", "") : "";
        textureHint = textures != null ? textures.opt("hint") : null;
        if (textures != null) {
            strings(textures.optJSONArray("formats"), textureFormats);
            // A named backend without a formats list gets the DXT defaults.
            if (textureFormats.isEmpty() && !textures.has("formats") && !textureBackend.isEmpty())
                textureFormats.addAll(TextureFormats.DXT);
            // A present key replaces the defaults, even with an empty list.
            if (textures.has("etc2Formats"))
                strings(textures.optJSONArray("etc2Formats"), etc2Formats);
            else
                etc2Formats.addAll(TextureFormats.ETC2);
            if (textures.has("astcFormats"))
                strings(textures.optJSONArray("astcFormats"), astcFormats);
            else
                astcFormats.addAll(TextureFormats.ASTC);
            // Every mode shares this one list instance, not a copy. Without formats, modes keep
            // TextureFormats.DXT.
            if (textures.has("formats") || !textureFormats.isEmpty())
                for (Mode mode : modes)
                    mode.originalFormats = textureFormats;
        }
        separateTextureCache = textures != null && textures.optBoolean("separateCache", false);
        conversionRequired = textures != null && textures.optBoolean("conversionRequired", false);
    }

    /** The languages the launcher offers; English when none are listed. */
    final List<String> languages = new ArrayList<>();

    /** A launcher asset, read as UTF-8 text. */
    static String asset(Context context, String path) throws IOException {
        // Reads until read() returns -1. new String replaces malformed UTF-8 bytes instead of
        // throwing.
        try (InputStream in = context.getAssets().open(path);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16 * 1024];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Loads once per process; synchronized keeps concurrent first calls from parsing twice. A
     * failure leaves loaded null, so the next call retries. A missing build.json becomes {}, but
     * an invalid one fails the whole load.
     */
    static synchronized Spec get(Context context) {
        if (loaded == null) {
            try {
                JSONObject build;
                try {
                    build = new JSONObject(Spec.asset(context, BUILD_ASSET));
                } catch (IOException ignored) {
                    build = new JSONObject();       // no build asset
                }
                loaded = new Spec(new JSONObject(Spec.asset(context, ASSET)), build);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(
                        "The launcher's port.json is missing or invalid: " + e.getMessage(), e);
            }
        }
        return loaded;
    }

    /**
     * Appends to out without clearing it; a null array adds nothing. Non-null array values are
     * coerced to strings.
     */
    private static void strings(JSONArray array, List<String> out) throws JSONException {
        for (int i = 0; array != null && i < array.length(); ++i)
            out.add(array.getString(i));
    }

    /**
     * Major in bits 22 and up, minor in bits 12 to 21; a third part is ignored. "1.3" gives (1 <<
     * 22) | (3 << 12) = 4206592, and "" gives 0. A non-numeric part throws NumberFormatException.
     */
    static int vulkanVersion(String dotted) {
        if (dotted.isEmpty())
            return 0;
        String[] parts = dotted.split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        return (major << 22) | (minor << 12);
    }

    /** A build.json entry, "" when absent. */
    final String buildText(String key) {
        return build.optString(key, "");
    }

    /**
     * First distribution with this id, or null.
     */
    final Distribution distribution(String id) {
        for (Distribution distribution : distributions)
            if (distribution.id.equals(id))
                return distribution;
        return null;
    }

    /** The texture formats of a distribution - its override, else the
     *  game's formats list. */
    final List<String> formats(Distribution distribution) {
        return distribution.textureFormats != null ? distribution.textureFormats : textureFormats;
    }

    /** "https://github.com/{github}{resource}", or null without a repository. */
    String githubUrl(String resource) {
        // github was trimmed at load, so a blank value also counts as no repository.
        if (github.isEmpty()) {
            return null;
        }
        return "https://github.com/" + github + resource;
    }

    /** The mode with this id, else the first mode listing it as an alias;
     *  null when none matches. */
    Mode mode(String id) {
        for (Mode mode : modes)
            if (mode.id.equals(id))
                return mode;
        for (Mode mode : modes)
            if (mode.aliases.contains(id))
                return mode;
        return null;
    }

    /** Does any mode name this option as the one that enables it? */
    boolean modesNeed(String optionKey) {
        for (Mode mode : modes)
            if (mode.option.equals(optionKey))
                return true;
        return false;
    }

    /** The option with this key, or null. */
    final Option option(String key) {
        for (Option option : options)
            if (option.key.equals(key))
                return option;
        return null;
    }

    /** The options offered for this id: an empty "only" matches every id,
     *  otherwise the id must be listed. The list is unmodifiable. */
    final List<Option> options(String edition) {
        // A fresh list is built on each call; callers cannot change the spec's options through it.
        List<Option> offered = new ArrayList<>();
        for (Option option : options)
            if (option.only.isEmpty() || option.only.contains(edition))
                offered.add(option);
        return Collections.unmodifiableList(offered);
    }

    final File resolve(Context context, String path) {
        // Placeholders are replaced in order: {storage}, then {files}, then {private}. With
        // storage "Game", "{storage}/data" becomes <external storage>/Game/data.
        path = path.replace("{storage}", storageRoot().getPath());
        if (path.contains("{files}")) {
            File files = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable; the internal
            // files folder is used instead.
            path = path.replace("{files}", (files != null ? files : context.getFilesDir()).getPath());
        }
        return new File(path.replace("{private}", context.getFilesDir().getPath()));
    }

    final File storageRoot() {
        // An empty storage means the external storage root itself.
        return storage.isEmpty() ? Environment.getExternalStorageDirectory()
                : new File(Environment.getExternalStorageDirectory(), storage);
    }
}
