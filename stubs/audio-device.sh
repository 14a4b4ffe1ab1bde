#!/bin/sh
# Stand-in for a microphone and a speaker: a PulseAudio server with a null sink (Debian's
# pulseaudio, with libasound2-plugins routing Java's "default" ALSA device to it). The sink is the
# speaker and its monitor the microphone; `paplay file.wav` speaks into the microphone and
# `parec --device ixdevio_speaker.monitor` hears what the speaker plays.
# Usage: . stubs/audio-device.sh   (starts the server once and exports PULSE_SERVER)
socket=/tmp/ixdevio-pulse/native
export PULSE_SERVER="unix:$socket"
if ! pactl info >/dev/null 2>&1; then
    mkdir -p "$(dirname "$socket")"
    pulseaudio -D -n --exit-idle-time=-1 --load="module-null-sink sink_name=ixdevio_speaker" \
        --load="module-native-protocol-unix socket=$socket auth-anonymous=1"
    for i in 1 2 3 4 5 6 7 8 9 10; do pactl info >/dev/null 2>&1 && break; sleep 0.5; done
fi
