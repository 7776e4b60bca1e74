title=SlopScape
codebase=http://127.0.0.1/
param=17=http://127.0.0.1/worldlist.ws
