# usage: awk -v pkg=P -f gen-r.awk APP_R.txt LIB_R.txt > R.java
# Writes package P's R class with the symbols listed in the library's R.txt and the
# final ids from the app's R.txt (what the Android Gradle plugin does for a library's R).
FNR == NR {
  key = $2 " " $3
  if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[key] = v } else { val[key] = $4 }
  next
}
NF >= 4 {
  key = $2 " " $3
  if (key in seen) next
  seen[key] = 1
  if (!($2 in types)) { types[$2] = 1; order[++n] = $2 }
  if ($1 == "int[]") {
    if (key in arr) body[$2] = body[$2] "    public static final int[] " $3 " = " arr[key] ";\n"; else miss++
  } else {
    if (key in val) body[$2] = body[$2] "    public static final int " $3 " = " val[key] ";\n"; else miss++
  }
}
END {
  print "/* generated from R.txt by tools/android-resources.sh */"
  print "package " pkg ";"
  print ""
  print "public final class R {"
  print "  private R() {}"
  for (i = 1; i <= n; i++) {
    t = order[i]
    print "  public static final class " t " {"
    print "    private " t "() {}"
    printf "%s", body[t]
    print "  }"
  }
  print "}"
  if (miss > 0) printf "warning: %s: %d symbols of R.txt not in the app's resources\n", pkg, miss > "/dev/stderr"
}
