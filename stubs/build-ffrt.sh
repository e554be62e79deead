#!/usr/bin/env bash
# Stand-in for the app's bundled device ffmpeg runtime (assets/ffrt.zip), which is not to be had:
# assembles one for this machine, as FfmpegRunner unpacks and runs it: ffmpeg (a static build with
# libopencore_amrnb, from the npm registry), this machine's dynamic loader as ld.so, an empty lib/.
# Usage: build-ffrt.sh OUT.zip   (does nothing when OUT.zip is already built)
set -euo pipefail
out=$(realpath -m "$1")
[ -s "$out" ] && exit 0
case "$(uname -m)" in
  x86_64)  pkg=@ffmpeg-installer/linux-x64@4.1.0;   loader=/lib64/ld-linux-x86-64.so.2 ;;
  aarch64) pkg=@ffmpeg-installer/linux-arm64@4.1.4; loader=/lib/ld-linux-aarch64.so.1 ;;
  *) echo "build-ffrt: no ffmpeg build for $(uname -m)" >&2; exit 1 ;;
esac
work=$(dirname "$out")/ffrt-build
rm -rf "$work"; mkdir -p "$work/ffrt/lib"
(cd "$work" && npm pack --silent "$pkg" >/dev/null && tar xzf ./*.tgz)
cp "$work/package/ffmpeg" "$work/ffrt/ffmpeg"
cp -L "$loader" "$work/ffrt/ld.so"
chmod 755 "$work/ffrt/ffmpeg" "$work/ffrt/ld.so"
mkdir -p "$(dirname "$out")"
(cd "$work/ffrt" && jar cfM "$out" ffmpeg ld.so lib)
rm -rf "$work"
