#!/system/bin/sh
# Version: 1
echo 1 > /proc/sys/net/ipv4/ip_forward
iptables -t nat -A POSTROUTING -s 10.123.214.7 -j MASQUERADE
