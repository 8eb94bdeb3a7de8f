#!/usr/bin/env bash
# Stands in for the GOG helper executable that the app ships as nativeLibraryDir/<app.gogInstaller>
# (run by launcher/Gog.java) and that is not in this tree: it hands the work on to Debian's
# innoextract. The game files are those of the setup's {app} folder, which innoextract writes below
# app/; they are named and placed relative to that folder.
#   --port-info SETUP   prints GOG2<TAB>id<TAB>files<TAB>bytes<TAB>split (1 when SETUP has BIN parts
#                       beside it), then FILE<TAB>size<TAB>path for each game file
#   --extract [innoextract options] --output-dir DIR [--include /PATH]... SETUP
#                       extracts those game files into DIR, printing  - "PATH"  as each begins
set -euo pipefail
case "${1:-}" in
--port-info)
    setup=$2
    split=0
    for bin in "${setup%.*}"-*.bin; do [ -e "$bin" ] && split=1; done
    # With --silent the game id comes first on a line of its own, then "size path" lines.
    innoextract --silent --gog-game-id --list-sizes --exclude-temp "$setup" | awk -v parts="$split" '
        NR == 1 { id = $0; next }
        {
            size = $1; path = substr($0, length($1) + 2)
            if (substr(path, 1, 4) != "app/") next
            files[++n] = size "\t" substr(path, 5); bytes += size
        }
        END {
            if (id == "" || n == 0) exit 1
            printf "GOG2\t%s\t%d\t%.0f\t%s\n", id, n, bytes, parts
            for (i = 1; i <= n; i++) print "FILE\t" files[i]
        }'
    ;;
--extract)
    args=() out="" setup=""
    while [ $# -gt 0 ]; do
        case "$1" in
        --output-dir) out=$2; shift 2 ;;
        --include) args+=(--include "/app$2"); shift 2 ;;
        *) if [ $# -eq 1 ]; then setup=$1; else args+=("$1"); fi; shift ;;
        esac
    done
    # Ended by the app (Gog kills this script on Stop), innoextract ends too, as the helper's own work would.
    setpriv --pdeathsig KILL innoextract "${args[@]}" --output-dir "$out" "$setup" | sed -u 's/^ - "app\// - "/'
    # The {app} folder's content moves up into DIR; renamed first, so a game folder named app fits.
    if [ -d "$out/app" ]; then
        mv "$out/app" "$out/.app-$$"
        find "$out/.app-$$" -mindepth 1 -maxdepth 1 -exec mv -t "$out" {} +
        rmdir "$out/.app-$$"
    fi
    ;;
*)
    echo "usage: $0 --port-info SETUP | --extract ... SETUP" >&2
    exit 2
    ;;
esac
