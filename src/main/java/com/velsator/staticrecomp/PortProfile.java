/*
 * Sets up a profile directory under <storage root>/Velsator and, for the default "userdata" leaf
 * only, moves an older profile tree and its sibling settings file into it. prepare creates
 * directories one level at a time while refusing symbolic links, inventories the old tree as
 * relative path to SHA-256, checks free space, copies each file through publish and writes a
 * receipt before deleting anything. Copies go through a hashed, flushed temp file, and a
 * destination holding other content sends the file to .migration-backup/<hash>/ instead. Any
 * change seen in either tree aborts with an IOException.
 */
package com.velsator.staticrecomp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Prepares Velsator's persistent profile and migrates the old profile into it. */
final class PortProfile {

	/**
	 * Makes the existence and type checks judge a symbolic link itself rather than its target.
	 */
	private static final LinkOption[] NO_LINKS = {LinkOption.NOFOLLOW_LINKS};

	/**
	 * Synchronized so two calls in this process never migrate at once; returns the profile
	 * directory, and old files are deleted only after every copy is verified and the receipt is
	 * written.
	 */
	static synchronized File prepare(File storageRoot, File oldProfile, String folderName) throws IOException {
		final String leafName = leaf(folderName);
		final Path root = storageRoot.getCanonicalFile().toPath();
		if (Files.isSymbolicLink(storageRoot.toPath())) throw new IOException("Storage root is a symbolic link");
		final Path game = root.resolve("Velsator");
		directory(game);
		final Path profile = game.resolve(leafName);
		directory(profile);
		// The root is canonical, so a different canonical form here means a link or alias at
		// Velsator or at the leaf.
		if (!profile.toFile().getCanonicalFile().toPath().equals(profile)) {
			throw new IOException("Profile escaped its storage root");
		}
		// QA leaves such as "userdata-qa-smoke_1" are only created, never migrated into.
		if (!leafName.equals("userdata")) return profile.toFile();

		final Path source = oldProfile.toPath();
		// The settings file sits beside the old profile directory and is moved by preferences() on
		// every return path below.
		final Path preferences = oldProfile.toPath().getParent().resolve("port-settings.txt");
		if (!Files.exists(source, NO_LINKS)) {
			preferences(profile, preferences);
			return profile.toFile();
		}
		final Path oldCanonical = oldProfile.getCanonicalFile().toPath();
		// If either tree contains the other, copying into the profile or deleting old files would
		// reach the same data.
		if (oldCanonical.startsWith(game) || game.startsWith(oldCanonical)) {
			throw new IOException("Old and persistent profiles overlap");
		}
		final TreeMap<String, String> entries = new TreeMap<>();
		// Sorted keys keep the loops and the receipt in one fixed order; the hash values are
		// compared at every later check.
		inventory(source, source, entries);
		if (entries.isEmpty()) {
			removeEmptyTree(source);
			preferences(profile, preferences);
			return profile.toFile();
		}
		long bytes = 0L;
		// Counts only bytes that will be written: a file already matching at its destination or
		// backup slot adds nothing, so old files of 10 and 20 bytes with the first already in
		// place need 20. addExact throws on overflow instead of wrapping.
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			final Path destination = profile.resolve(entry.getKey());
			parents(profile, destination);
			if (Files.exists(destination, NO_LINKS)) {
				if (hash(destination).equals(entry.getValue())) continue;
				final Path backup = profile.resolve(".migration-backup")
						.resolve(entry.getValue()).resolve(entry.getKey());
				if (Files.exists(backup, NO_LINKS) && hash(backup).equals(entry.getValue())) continue;
			}
			bytes = Math.addExact(bytes, Files.size(source.resolve(entry.getKey())));
		}
		if (profile.toFile().getUsableSpace() < bytes) {
			throw new IOException("Not enough space to migrate saved games");
		}
		final TreeMap<String, String> destinations = new TreeMap<>();
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			final Path file = source.resolve(entry.getKey());
			Path destination = profile.resolve(entry.getKey());
			parents(profile, destination);
			// A destination with other content is kept and the old file goes to
			// .migration-backup/<its hash>/<same path>; publish returns at once if the target
			// already matches, so a rerun copies nothing twice.
			if (Files.exists(destination, NO_LINKS) && !hash(destination).equals(entry.getValue())) {
				destination = profile.resolve(".migration-backup")
						.resolve(entry.getValue()).resolve(entry.getKey());
			}
			publish(profile, file, destination, entry.getValue());
			destinations.put(entry.getKey(), profile.relativize(destination).toString());
		}
		final TreeMap<String, String> afterCopy = new TreeMap<>();
		inventory(source, source, afterCopy);
		// Map equality compares every path and hash, so a file added, removed or edited meanwhile
		// stops the run before any deletion.
		if (!entries.equals(afterCopy)) {
			throw new IOException("Old profile changed during migration");
		}
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			if (!hash(profile.resolve(destinations.get(entry.getKey()))).equals(entry.getValue())) {
				throw new IOException("Migrated profile changed before completion");
			}
		}
		// leafName is always "userdata" here, so this is Velsator/.userdata-migration-v1.txt.
		final Path receipt = game.resolve("." + leafName + "-migration-v1.txt");
		// A link at the receipt path is refused, and an existing receipt is replaced only if it
		// starts with this code's header line.
		if (Files.isSymbolicLink(receipt)) throw new IOException("Unsafe migration receipt");
		if (Files.exists(receipt, NO_LINKS)) {
			final String current = new String(Files.readAllBytes(receipt), StandardCharsets.UTF_8);
			if (!current.startsWith("Velsator private-profile migration v1\n")) {
				throw new IOException("Unrecognized migration receipt already exists");
			}
		}
		// The temp file already exists, so truncating it suffices; it is flushed to storage before
		// being moved over the receipt name.
		final Path temp = Files.createTempFile(game, ".profile-migration-receipt-", ".tmp");
		try {
			final StringBuilder builder = new StringBuilder();
			builder.append("Velsator private-profile migration v1\n");
			builder.append("sha256\tsource\tdestination\n");
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				builder.append(entry.getValue()).append('\t').append(entry.getKey()).append('\t')
						.append(destinations.get(entry.getKey())).append('\n');
			}
			Files.write(temp, builder.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.TRUNCATE_EXISTING);
			try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(temp,
					StandardOpenOption.WRITE)) {
				channel.force(true);
			}
			Files.move(temp, receipt, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temp);
		}
		// Each old file is deleted only while it and its copy still match the inventory; a failure
		// partway leaves the rest for a later run, which inventories only what remains.
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			final Path oldFile = oldProfile.toPath().resolve(entry.getKey());
			if (!hash(oldFile).equals(entry.getValue())
					|| !hash(profile.resolve(destinations.get(entry.getKey()))).equals(entry.getValue())) {
				throw new IOException("Profile changed before old-copy cleanup");
			}
			Files.delete(oldFile);
		}
		// Throws if any non-directory entry is left, such as a file added after the inventory.
		removeEmptyTree(oldProfile.toPath());
		preferences(profile, preferences);
		return profile.toFile();
	}

	/**
	 * A differing file already at the destination is first kept under .migration-backup/<its
	 * hash>/port-settings.txt, then replaced; matching hashes skip copying. The source is deleted
	 * only once both sides hash to its value.
	 */
	private static void preferences(Path profile, Path source) throws IOException {
		if (!Files.exists(source, NO_LINKS)) return;
		final String sourceHash = hash(source);
		final Path destination = profile.resolve("port-settings.txt");
		final boolean replace = Files.exists(destination, NO_LINKS);
		final String destinationHash = replace ? hash(destination) : null;
		if (!sourceHash.equals(destinationHash)) {
			long bytes = Files.size(source);
			final Path backup = destinationHash == null ? null
					: profile.resolve(".migration-backup")
					.resolve(destinationHash).resolve("port-settings.txt");
			// An existing backup is reused, so only a missing one needs room: a 300-byte source
			// over a 200-byte destination without a backup needs 500 bytes.
			if (backup != null && !Files.exists(backup, NO_LINKS)) {
				bytes = Math.addExact(bytes, Files.size(destination));
			}
			if (profile.toFile().getUsableSpace() < bytes) {
				throw new IOException("Not enough space to migrate preferences");
			}
			if (backup != null) {
				publish(profile, destination, backup, destinationHash);
			}
			// replace is true only if the destination existed, which publish requires before it
			// overwrites.
			publish(profile, source, destination, sourceHash, replace);
		}
		if (!hash(source).equals(sourceHash) || !hash(destination).equals(sourceHash)) {
			throw new IOException("Preferences changed before cleanup");
		}
		Files.delete(source);
	}

	/**
	 * Null or empty yields "userdata". Otherwise only "userdata" or "userdata-qa-" plus 1 to 48
	 * letters, digits, '_' or '-' is accepted, e.g. "userdata-qa-smoke_1". No separator or dot
	 * passes, so the leaf stays one level below Velsator.
	 */
	static String leaf(String folderName) throws IOException {
		if (folderName == null || folderName.isEmpty()) return "userdata";
		if (!folderName.matches("userdata(?:-qa-[A-Za-z0-9_-]{1,48})?")) {
			throw new IOException("Invalid userdata folder name");
		}
		return folderName;
	}

	/**
	 * Walks depth-first, putting each regular file's path relative to root and its hash into
	 * result; anything else, a symbolic link included, aborts, so no link is followed out of the
	 * old profile.
	 */
	private static void inventory(Path root, Path directory,
			Map<String, String> result) throws IOException {
		if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, NO_LINKS)) {
			throw new IOException("Unsafe old profile directory");
		}
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
			for (Path child : stream) {
				final BasicFileAttributes attr = Files.readAttributes(child,
						BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
				if (attr.isDirectory()) inventory(root, child, result);
				else if (attr.isRegularFile() && !attr.isSymbolicLink()) {
					result.put(root.relativize(child).toString(), hash(child));
				} else throw new IOException("Unsupported old profile entry");
			}
		}
	}

	/**
	 * Makes one level only, so the parent must already exist; an existing link or non-directory is
	 * refused.
	 */
	private static void directory(Path path) throws IOException {
		if (Files.exists(path, NO_LINKS)) {
			if (Files.isSymbolicLink(path) || !Files.isDirectory(path, NO_LINKS)) {
				throw new IOException("Profile directory is not a real directory");
			}
		} else Files.createDirectory(path);
	}

	/**
	 * Checks or creates each directory from root down to the file's parent, so a link at any level
	 * is refused; the file must lie under root.
	 */
	private static void parents(Path root, Path file) throws IOException {
		Path current = root;
		for (Path part : root.relativize(file.getParent())) {
			current = current.resolve(part);
			directory(current);
		}
	}

	/**
	 * Returns SHA-256 as 64 lowercase hex characters; links and non-regular files are refused
	 * before reading.
	 */
	private static String hash(Path path) throws IOException {
		if (!Files.isRegularFile(path, NO_LINKS) || Files.isSymbolicLink(path)) {
			throw new IOException("Profile entry is not a regular file");
		}
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
				final byte[] buffer = new byte[65536];
				int count;
				while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
			}
			final StringBuilder result = new StringBuilder(64);
			for (byte item : digest.digest()) {
				result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException error) {
			throw new IOException(error);
		}
	}

	private static void publish(Path root, Path source, Path destination, String sourceHash) throws IOException {
		publish(root, source, destination, sourceHash, false);
	}

	/**
	 * Copies through a temp file in the destination directory, so the move stays within one
	 * directory, and hashes the copy, the source and the published file. With overwrite, the
	 * destination must exist and still hold its starting content.
	 */
	private static void publish(Path root, Path source, Path destination,
			String sourceHash, boolean overwrite) throws IOException {
		parents(root, destination);
		final String oldHash;
		if (Files.exists(destination, NO_LINKS)) {
			oldHash = hash(destination);
			// Identical content is already in place, so reruns skip finished files.
			if (oldHash.equals(sourceHash)) return;
			if (!overwrite) {
				throw new IOException("Migration backup conflicts with source");
			}
		} else oldHash = null;
		final Path temp = Files.createTempFile(destination.getParent(), ".profile-migration-", ".tmp");
		try {
			try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS);
					OutputStream output = Files.newOutputStream(temp, StandardOpenOption.WRITE)) {
				final byte[] buffer = new byte[65536];
				int count;
				while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
			}
			if (!hash(temp).equals(sourceHash) || !hash(source).equals(sourceHash)) {
				throw new IOException("Profile changed during migration");
			}
			try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(temp,
					StandardOpenOption.WRITE)) {
				channel.force(true);
			}
			if (overwrite) {
				if (oldHash == null || !hash(destination).equals(oldHash)) {
					throw new IOException("Destination changed during migration");
				}
				Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
			} else Files.move(temp, destination);
			if (!hash(destination).equals(sourceHash)) {
				throw new IOException("Published profile checksum mismatch");
			}
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * Deletes empty directories bottom-up; any file or link found throws before the directory
	 * holding it is deleted.
	 */
	private static void removeEmptyTree(Path directory) throws IOException {
		if (Files.isSymbolicLink(directory)) throw new IOException("Profile became a symbolic link");
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
			for (Path child : stream) {
				if (!Files.isDirectory(child, NO_LINKS)) throw new IOException("Profile changed before cleanup");
				removeEmptyTree(child);
			}
		}
		Files.delete(directory);
	}
}
