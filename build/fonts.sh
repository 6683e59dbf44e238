#!/usr/bin/env bash
# Puts stand-in fonts (Debian's fonts-dejavu-core and -extra) into target/assets under the names the code loads.
set -euo pipefail
cd "$(dirname "$0")/.."
F=/usr/share/fonts/truetype/dejavu
mkdir -p target/assets
cp "$F/DejaVuSans.ttf" target/assets/MyriadPro-Light.ttf
cp "$F/DejaVuSans-Bold.ttf" target/assets/MyriadPro-Bold.ttf
cp "$F/DejaVuSans-Oblique.ttf" target/assets/MyriadPro-It.otf
