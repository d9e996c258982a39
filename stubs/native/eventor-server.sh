# Stand-in for the native eventor server (a device part, not rebuilt here): POSIX sh that speaks JniManager's line protocol on stdin/stdout, keeps the server's state and reports scroll events, but injects no input.
#
# Shipped as the app's native-library file named by NativeServerHelper.getServerTempName()
# ("eventor-pie" from API 16 on); NativeServerHelper installs it as files/server/eventor and
# runs it as: su -c "<path> ; exit". It has no #! line: the shell that cannot exec it runs it
# as a script (the same on Android's sh and on a Linux host).
#
# Requests  "<id> ACTION <code>" | "<id> STATIC <protocol>" | "<id> PREFS <10 values>"
# Answers   "R <id> <1|0>", one per request
# Events    "E DEACTIVATED" | "E SCROLL_STARTED" | "E SCROLL_STOPPED", after the answer
#
# Actions: 1 connect, 3 stop (answers, then exits), 4 activate, 5 deactivate, 7 is activated,
# 9 activation done, 12-15 scroll up/down/right/left (the same direction again stops it, another
# one turns it), 16-19 leap to top/bottom/rightmost/leftmost (a started and a stopped event).

# Run again as "sh <path>", so the process carries its path like the binary does and
# ProcessHelper.suKillProcess(<path>) finds it.
if [ "$EVENTOR_STANDIN" != 1 ]; then
    export EVENTOR_STANDIN=1
    exec sh "$0" "$@"
fi

connected=0
activated=0
scrolling=0
events=""

stop_scroll() {
    if [ "$scrolling" != 0 ]; then
        scrolling=0
        events="$events SCROLL_STOPPED"
    fi
}

while read -r id verb arg rest; do
    res=0
    events=""
    case "$verb" in
        STATIC)
            [ "$arg" = 1 ] && res=1 ;;
        PREFS)
            set -- $arg $rest
            [ $# -eq 10 ] && res=1 ;;
        ACTION)
            case "$arg" in
                1) connected=1; res=1 ;;
                3) stop_scroll; activated=0; echo "R $id 1"; exit 0 ;;
                4) [ "$connected" = 1 ] && activated=1 && res=1 ;;
                5) if [ "$activated" = 1 ]; then
                       stop_scroll; activated=0; res=1; events="$events DEACTIVATED"
                   fi ;;
                7|9) res=$activated ;;
                12|13|14|15)
                    if [ "$activated" = 1 ]; then
                        res=1
                        if [ "$scrolling" = "$arg" ]; then
                            stop_scroll
                        elif [ "$scrolling" = 0 ]; then
                            scrolling=$arg; events="$events SCROLL_STARTED"
                        else
                            scrolling=$arg
                        fi
                    fi ;;
                16|17|18|19)
                    if [ "$activated" = 1 ]; then
                        stop_scroll; res=1; events="$events SCROLL_STARTED SCROLL_STOPPED"
                    fi ;;
            esac ;;
    esac
    echo "R $id $res"
    for e in $events; do
        echo "E $e"
    done
done
