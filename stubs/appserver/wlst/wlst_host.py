# Stand-in for the app server's scripting tool (WLST): a plain host that runs a deployment script
# with the few commands the hub's scripts call. The domain is the working directory; what is
# deployed there is kept in config/domain.json, and each deployed archive is copied to
# upload/<application>/. No server runs: connect() only checks and records the admin URL.
#   wlst.sh <script.py> [script arguments...]
import json
import os
import shutil
import sys

DOMAIN = os.getcwd()
STATE_FILE = os.path.join(DOMAIN, "config", "domain.json")
_session = {}


class WLSTException(Exception):
    pass


def _load():
    if os.path.isfile(STATE_FILE):
        with open(STATE_FILE) as f:
            return json.load(f)
    return {"applications": {}, "dataSources": {}}


def _save(state):
    os.makedirs(os.path.dirname(STATE_FILE), exist_ok=True)
    with open(STATE_FILE, "w") as f:
        json.dump(state, f, indent=1, sort_keys=True)


def _connected():
    if "url" not in _session:
        raise WLSTException("Not connected to an admin server: call connect() first")


def connect(username=None, password=None, url="t3://localhost:7001", adminServerName="AdminServer"):
    scheme = url.split("://", 1)[0] if "://" in url else ""
    if scheme not in ("t3", "t3s", "http", "https"):
        raise WLSTException("Not an admin server URL: " + url)
    os.makedirs(os.path.join(DOMAIN, "servers", adminServerName), exist_ok=True)
    os.makedirs(os.path.join(DOMAIN, "security"), exist_ok=True)
    _session.update(url=url, admin=adminServerName, user=username)
    print("Connected to " + adminServerName + " at " + url)


def disconnect():
    _session.clear()


def deploy(appName, path, targets=None, **options):
    _connected()
    if not os.path.isfile(path):
        raise WLSTException("No archive to deploy at " + path)
    state = _load()
    if appName in state["applications"]:
        raise WLSTException("Application " + appName + " is already deployed")
    upload = os.path.join(DOMAIN, "upload", appName)
    os.makedirs(upload, exist_ok=True)
    copy = os.path.join(upload, os.path.basename(path))
    shutil.copyfile(path, copy)
    state["applications"][appName] = {"source": copy, "targets": targets or _session["admin"], "state": "PREPARED"}
    _save(state)
    print("Deployed " + appName + " from " + path)


def undeploy(appName, targets=None, **options):
    _connected()
    state = _load()
    if appName not in state["applications"]:
        raise WLSTException("Application " + appName + " is not deployed")
    del state["applications"][appName]
    shutil.rmtree(os.path.join(DOMAIN, "upload", appName), ignore_errors=True)
    _save(state)
    print("Undeployed " + appName)


def _set_state(appName, value):
    _connected()
    state = _load()
    if appName not in state["applications"]:
        raise WLSTException("Application " + appName + " is not deployed")
    state["applications"][appName]["state"] = value
    _save(state)


def startApplication(appName, **options):
    _set_state(appName, "ACTIVE")


def stopApplication(appName, **options):
    _set_state(appName, "PREPARED")


def listApplications():
    _connected()
    names = sorted(_load()["applications"])
    for name in names:
        print(name)
    return names


def createDataSource(name, jndiName, url, driver, user, password, targets=None):
    """Stands in for the edit session that creates a JDBC system resource; the password is not kept."""
    _connected()
    state = _load()
    if name in state["dataSources"]:
        raise WLSTException("Data source " + name + " already exists")
    if not password:
        raise WLSTException("Data source " + name + " needs a password")
    state["dataSources"][name] = {"jndiName": jndiName, "url": url, "driver": driver, "user": user,
                                  "targets": targets or _session["admin"]}
    _save(state)
    print("Created data source " + name)


def deleteDataSource(name):
    _connected()
    state = _load()
    if name not in state["dataSources"]:
        raise WLSTException("Data source " + name + " does not exist")
    del state["dataSources"][name]
    _save(state)
    print("Deleted data source " + name)


def listDataSources():
    _connected()
    return sorted(_load()["dataSources"])


def main(argv):
    if len(argv) < 2:
        print("usage: wlst.sh <script.py> [arguments...]")
        return 2
    script = argv[1]
    sys.argv = argv[1:]
    names = dict((n, globals()[n]) for n in ("connect", "disconnect", "deploy", "undeploy", "startApplication",
                                             "stopApplication", "listApplications", "createDataSource",
                                             "deleteDataSource", "listDataSources", "WLSTException"))
    names.update(__name__="__main__", __file__=script)
    try:
        with open(script) as f:
            code = compile(f.read(), script, "exec")
        exec(code, names)
    except SystemExit as e:
        return e.code if isinstance(e.code, int) else (0 if e.code is None else 1)
    except Exception as e:
        print("Error: " + str(e))
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
