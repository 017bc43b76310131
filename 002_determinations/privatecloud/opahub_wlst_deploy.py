# Deploys a hub deployment to the app server domain: its data source opaHub.ds.<name> and the
# enterprise application <name>-opa.ear (or, without one, the <name>-*.war web applications)
# from the deployment folder. Run by the app server's scripting tool from the customer tool:
#   wlst.sh opahub_wlst_deploy.py -scriptdir=<dir> -propfile=<deploy dir>/opahub_wlst.properties -deploydir=<deploy dir>
# The data source password comes on standard input.
# The same script redeploys (opahub_wlst_redeploy.py links here), given -action=webapps|all: the
# applications already deployed are undeployed first, and with -action=all the data source is made
# again (its password on standard input); with -action=webapps the data source is left as it is.
import os
import sys


def arguments(argv):
    values = {}
    for arg in argv:
        if arg.startswith('-') and '=' in arg:
            name, value = arg[1:].split('=', 1)
            values[name] = value.strip('"')
    return values


def read_properties(path):
    values = {}
    for line in open(path).read().splitlines():
        line = line.strip()
        if line and not line.startswith('#') and '=' in line:
            name, value = line.split('=', 1)
            values[name.strip()] = value.strip().replace('\\:', ':').replace('\\=', '=').replace('\\\\', '\\')
    return values


def path(args, name):
    # relative paths are the customer tool's, which runs in the script folder
    return os.path.join(args['scriptdir'], args[name])


def say(message):
    print('stdout: ' + message)


def jdbc_url(props):
    dbtype = props.get('ds.dbtype') or 'mysql'
    url = props['ds.url']
    if dbtype == 'mysql' and '/' not in url:
        url = url + '/' + props['deploy.name'] + '_opa'
    return props['ds.url.prefix.' + dbtype] + url, props['ds.driver.' + dbtype]


def archives(deploy_dir, name):
    ear = os.path.join(deploy_dir, name + '-opa.ear')
    if os.path.isfile(ear):
        return [(name + '-opa', ear)]
    wars = sorted(f for f in os.listdir(deploy_dir) if f.startswith(name + '-') and f.endswith('.war'))
    return [(f[:-4], os.path.join(deploy_dir, f)) for f in wars]


def run():
    args = arguments(sys.argv[1:])
    props = read_properties(path(args, 'propfile'))
    name = props['deploy.name']
    target = props.get('deploy.target') or props['admin.server']
    action = args.get('action')
    done = 'redeployed' if action else 'deployed'

    connect(url=props['admin.url'], adminServerName=props['admin.server'])
    if action is None or action == 'all':
        password = sys.stdin.read().strip()
        data_source = 'opaHub.ds.' + name
        if action == 'all' and data_source in listDataSources():
            deleteDataSource(data_source)
        url, driver = jdbc_url(props)
        createDataSource(data_source, data_source, url, driver, props['ds.user'], password, target)
        say('Data source ' + data_source + (' redeployed' if action else ' created') + ' for ' + url)
    apps = archives(path(args, 'deploydir'), name)
    if not apps:
        raise WLSTException('No web applications for ' + name + ' in ' + path(args, 'deploydir'))
    deployed = listApplications() if action else []
    for app, archive in apps:
        if app in deployed:
            stopApplication(app)
            undeploy(app)
        deploy(app, archive, targets=target)
        startApplication(app)
        say('Application ' + app + ' ' + done + ' to ' + target)
    disconnect()


try:
    run()
except Exception as e:
    say('Error: ' + str(e))
    exit(1)
exit()
