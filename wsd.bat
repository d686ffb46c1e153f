@mvn -q compile exec:java -Dexec.mainClass=MonoWebSocketServer -Dexec.args="%*"
