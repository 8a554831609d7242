#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources): copies src/main/java into
target/staged-sources, the folder kotlinc compiles, leaving out the files that
build/excluded-sources.txt lists (files of the first commit that do not compile yet)."""
import os
import shutil
import sys

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
source = os.path.join(base, "src", "main", "java")
staged = sys.argv[1]
excluded = set()
with open(os.path.join(base, "build", "excluded-sources.txt"), encoding="utf-8") as f:
    for line in f:
        line = line.strip()
        if line and not line.startswith("#"):
            excluded.add(line)
shutil.rmtree(staged, ignore_errors=True)
for root, _, files in os.walk(source):
    for name in files:
        rel = os.path.relpath(os.path.join(root, name), source)
        if rel in excluded:
            continue
        os.makedirs(os.path.join(staged, os.path.dirname(rel)), exist_ok=True)
        shutil.copy2(os.path.join(root, name), os.path.join(staged, rel))
missing = sorted(e for e in excluded if not os.path.exists(os.path.join(source, e)))
if missing:
    sys.exit("excluded-sources.txt names files that do not exist: " + ", ".join(missing))
